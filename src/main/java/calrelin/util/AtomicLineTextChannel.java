package calrelin.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A line-based text channel over a pair of streams. Each exchange sends one line and reads the one
 * line that answers it as a single step, so threads that share the channel never take each
 * other's reply.
 */
public class AtomicLineTextChannel {

	private final BufferedReader reader;
	private final Writer writer;

	public AtomicLineTextChannel(InputStream inputStream, OutputStream outputStream) {
		// Both directions use UTF-8, so the platform's default charset never affects what is sent.
		reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
	}

	/**
	 * Send the message as one line and read the reply.
	 *
	 * @param message the line to send, without its line end
	 * @return the reply line, or null when the stream has ended
	 * @throws IOException when the streams fail; a SocketTimeoutException when the socket's
	 *             timeout passes before the reply
	 */
	public synchronized String communicate(String message) throws IOException {
		writer.write(message);
		writer.write('\n');
		// Without the flush the line can stay in the buffer, the peer never answers and readLine
		// blocks.
		writer.flush();
		return reader.readLine();
	}

}
