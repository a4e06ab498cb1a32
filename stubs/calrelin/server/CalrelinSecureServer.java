/*
 * Stand-in for the translation server that the library talks to, which is not part of this
 * project. It speaks the client's line protocol; its "translation" of a segment is the language
 * pair in brackets followed by the segment's words in reverse order.
 */
package calrelin.server;

import static calrelin.api.CalrelinSecureClient.DOCUMENT_FOOTER;
import static calrelin.api.CalrelinSecureClient.DOCUMENT_HEADER;
import static calrelin.api.CalrelinSecureClient.VERSION_NUMBER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

public class CalrelinSecureServer implements Runnable {
    private static final String FIELD_DELIMITER = "_#!_";
    private final ServerSocket serverSocket;
    private final String companyName;
    private final String password;
    /** The line printed for the last document header accepted. */
    public volatile String lastHeader;

    public CalrelinSecureServer(int port, String companyName, String password) throws IOException {
        serverSocket = SSLServerSocketFactory.getDefault()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.companyName = companyName;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        new CalrelinSecureServer(Integer.parseInt(args[0]), args[1], args[2]).run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections and serves each on a thread of its own. */
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            if (!reply(out, VERSION_NUMBER.equals(in.readLine()) ? "OK" : "ERROR: unsupported protocol version")
                    || !reply(out, (companyName + FIELD_DELIMITER + password + FIELD_DELIMITER).equals(in.readLine())
                            ? "OK" : "ERROR: invalid credentials")) {
                return;
            }
            String langPair = null; // set while a document is open
            for (String line; (line = in.readLine()) != null; ) {
                List<String> fields = fields(line);
                if (fields.get(0).equals(DOCUMENT_HEADER)) {
                    langPair = acceptHeader(fields);
                    reply(out, langPair != null ? "OK" : "ERROR: document header not accepted");
                } else if (line.equals(DOCUMENT_FOOTER + FIELD_DELIMITER)) {
                    langPair = null;
                    reply(out, "OK");
                } else if (langPair != null && fields.size() == 2 && isFlag(fields.get(1))) {
                    List<String> words = Arrays.asList(fields.get(0).trim().split("\\s+"));
                    Collections.reverse(words);
                    reply(out, "[" + langPair + "] " + String.join(" ", words));
                } else {
                    reply(out, "ERROR: segment not accepted");
                }
            }
        } catch (IOException e) {
            System.err.println("Connection ended: " + e);
        }
    }

    /** Returns the language pair of a valid header, else null. */
    private String acceptHeader(List<String> fields) {
        if (fields.size() != 6 || fields.contains("") || !fields.get(2).equals(companyName)
                || !isFlag(fields.get(4)) || !isFlag(fields.get(5))) {
            return null;
        }
        lastHeader = String.format("client=%s company=%s langPair=%s useTMem=%s testingMode=%s",
                fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5));
        System.out.println(lastHeader);
        return fields.get(3);
    }

    /** The fields of a line, or a single empty field when the line does not end in the delimiter. */
    private static List<String> fields(String line) {
        if (!line.endsWith(FIELD_DELIMITER)) {
            return Collections.singletonList("");
        }
        return Arrays.asList(line.substring(0, line.length() - FIELD_DELIMITER.length()).split(FIELD_DELIMITER, -1));
    }

    private static boolean isFlag(String field) {
        return field.equals("true") || field.equals("false");
    }

    /** Sends one line; returns whether it was OK. */
    private static boolean reply(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
        return line.equals("OK");
    }
}
