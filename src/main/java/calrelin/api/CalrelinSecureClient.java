/*
 * Opens a TLS connection to a translation server when constructed, checks the protocol version and
 * logs in, then translates documents over that one connection. The constructors store the settings
 * and connect through init. connect sends the version string, then the company name and password,
 * and keeps the line channel that every later call reuses. translate sends a header line, one line
 * per segment and a footer line, and treats a null or ERROR-prefixed reply as a failure. Both
 * translate methods share the channel; the list version is synchronized on the instance.
 */
package calrelin.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrelin.server.ExternalServerException;
import calrelin.server.ExternalToolException;
import calrelin.server.TranslatorAccessException;
import calrelin.util.AtomicLineTextChannel;

/**
 * The default SSLSocketFactory is used by the CalrelinClient and is configured
 * using the same systems environment variables used by Java Secure 
 * Socket Extension (JSSE). This is especially important if using a self-signed
 *  certificate, which may require configuring the server's keystore.
 *  
 */
public class CalrelinSecureClient {
    protected String hostname;
    protected int port;
    /**
     * Sent both at login and inside every document header.
     */
    protected String companyName;
    protected String password;
    /**
     * Milliseconds for socket reads; 0 means reads block without limit.
     */
    protected int timeout;
    /**
     * Set once by connect; every later message from this client goes through it.
     */
    protected AtomicLineTextChannel lineTextChannel;
    protected static final Logger log = LoggerFactory.getLogger(CalrelinSecureClient.class);
    /**
     * Separates fields and also ends the last field of each message.
     */
    protected static final String FIELD_DELIMITER = "_#!_";
    /**
     * Sent first on a new connection; a reply starting with ERROR rejects the connection.
     */
    public static final String VERSION_NUMBER = "v1.1";
    /**
     * Opening and closing markers of a document exchange; each is sent as the first field of its
     * own message.
     */
    public static final String DOCUMENT_HEADER = "<safabadocument>";
    public static final String DOCUMENT_FOOTER = "</safabadocument>";

    /**
     * Initialize a connection with the CalrelinSecureServer.
     * 
     * @param hostname
     * @param port
     * @param companyName
     * @param password
     */
	public CalrelinSecureClient(String hostname, int port, String companyName,
			String password) {
        // A timeout of 0 is passed on to setSoTimeout, where it means no read timeout.
        init(hostname, port, companyName, password, 0);
	}

    /**
     * Initialize a connection with the CalrelinSecureServer.
     * 
     * @param hostname
     * @param port
     * @param companyName
     * @param password
     * @param timeout timeout value in milliseconds
     */
	public CalrelinSecureClient(String hostname, int port, String companyName,
            String password, int timeout) {
	    init(hostname, port, companyName, password, timeout);
	}
	
	/**
	 * Stores the settings before connecting so that later translate calls can put companyName into
	 * their headers.
	 */
	private void init(String hostname, int port, String companyName,
            String password, int timeout) {
	    this.hostname = hostname;
        this.port = port;
        this.companyName = companyName;
        this.password = password;
        this.timeout=timeout;
        connect(hostname, port, companyName, password, timeout);
	}

	private void connect(String hostname, int port, String companyName,
            String password, int timeout) {
        // Declared outside the try so that the catch block can close a socket created before the
        // failure.
        SSLSocket sslsocket = null;
        try
        {
            SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            sslsocket = (SSLSocket)sslsocketfactory.createSocket(hostname, port);
            // The server's certificate must name the host connected to.
            SSLParameters sslParameters = sslsocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslsocket.setSSLParameters(sslParameters);
            // Set before the first read, so the version and login replies are also bounded by the
            // timeout.
            sslsocket.setSoTimeout(timeout);
            OutputStream outputstream = sslsocket.getOutputStream();
            InputStream inputstream = sslsocket.getInputStream();
            lineTextChannel = new AtomicLineTextChannel(inputstream, outputstream);
            // The version is exchanged before the credentials, so a server that rejects "v1.1"
            // never receives the password.
            String versionResponse = lineTextChannel.communicate(VERSION_NUMBER);
            if (versionResponse.startsWith("ERROR")) {
                throw new RuntimeException("CalrelinException: Connection rejected by server due to an invalid protocol version.");
            }
            // For company "co" and password "pw" the login line is "co_#!_pw_#!_".
            String authenticationMessage = 
                    companyName +
                    CalrelinSecureClient.FIELD_DELIMITER +
                    password +
                    CalrelinSecureClient.FIELD_DELIMITER;
            String authenticationResponse = lineTextChannel.communicate(authenticationMessage);
            if (authenticationResponse.startsWith("ERROR")) {
                throw new RuntimeException("CalrelinException: Invalid authentication credentials.");
            }
        }
        catch(Exception e)
        {
            // Every failure, including the rejections above, is wrapped in a RuntimeException, so
            // constructors never throw checked exceptions. The socket is closed first.
            if (sslsocket != null) {
                try {
                    sslsocket.close();
                } catch (IOException closeException) {
                    // Keeps the close failure attached to the original error instead of replacing
                    // it.
                    e.addSuppressed(closeException);
                }
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the header line to exception messages so the failing document can be identified from
     * the message.
     */
    protected String docHeaderForException(String docHeader) {
        return "(DOCUMENT HEADER: " +
            docHeader +
            ")";
    }
    
    /**
     * Send the request and get the list of parsed translations from the server.
     * 
     * @param calrelinClient
     * @param langPair
     * @param segments
     * @return
     * @throws ExternalToolException
     * @throws TranslatorAccessException
     * @throws ExternalServerException
     * @throws InterruptedException
     * @throws IOException
     * @throws TranslatorFormatException
     * @throws NullTranslationException 
     */
	public synchronized List<String> translate(String calrelinClient, String langPair,
			List<String> segments) throws ExternalToolException,
			TranslatorAccessException, ExternalServerException,
			InterruptedException, IOException, TranslatorFormatException,
			NullTranslationException {
		// The two flag fields are fixed to "true" and "false". For client "c" and pair "en-fr"
		// this gives "<safabadocument>_#!_c_#!_" + companyName + "_#!_en-fr_#!_true_#!_false_#!_".
		String docHeader = DOCUMENT_HEADER +
		        FIELD_DELIMITER +
		        calrelinClient +
		        FIELD_DELIMITER +
		        companyName +
		        FIELD_DELIMITER +
		        langPair +
		        FIELD_DELIMITER +
				"true" +
				FIELD_DELIMITER +
				"false" +
				FIELD_DELIMITER;
		// Because the method is synchronized, another thread's header or segments cannot be sent
		// between this document's lines on the shared channel.
		String docHeaderResponse = lineTextChannel.communicate(docHeader);
		if (docHeaderResponse == null) {
			throw new NullTranslationException("No reply to the document header! Client may be disconnected! " +
				docHeaderForException(docHeader));
		}
		if (docHeaderResponse.startsWith("ERROR")) {
			throw new TranslatorFormatException("Document header not accepted. " +
				docHeaderForException(docHeader));
		}
		ArrayList<String> translations = new ArrayList<String>();
		// Segments are sent one at a time, each waiting for its reply, so the result keeps the
		// input order. An empty list sends only the header and footer.
		for (String segment : segments) {
			String message = segment +
					FIELD_DELIMITER +
					"true" +
					FIELD_DELIMITER;
			String translation = lineTextChannel.communicate(message);
	        // A null reply throws before the footer is sent, and the partial results are dropped.
	        if (translation == null){
	            log.error("No Translation from CalrelinSecureServer! Client may be disconnected!");
	            throw new NullTranslationException("No Translation from CalrelinSecureServer! Client may be disconnected! "
	            		+ docHeaderForException(docHeader));
	        }else if (translation.startsWith("ERROR")) {
				throw new TranslatorFormatException(String.format(
				        "Translation segment not accepted: \"%s\". ", segment) +
				        docHeaderForException(docHeader));
			}
			translations.add(translation);
		}
		String docFooter = DOCUMENT_FOOTER +
				FIELD_DELIMITER;
		
		// The footer reply is checked too; a rejection here throws even though every segment was
		// translated.
		String docFooterResponse = lineTextChannel.communicate(docFooter);
		if (docFooterResponse == null) {
			throw new NullTranslationException("No reply to the document footer! Client may be disconnected! " +
				docHeaderForException(docHeader));
		}
		if (docFooterResponse.startsWith("ERROR")) {
			throw new TranslatorFormatException("Document footer not accepted.");
		}
		return translations;
	}

	public String translate(String calrelinClient, String langPair, String text)
			throws ExternalToolException, TranslatorAccessException,
			ExternalServerException, InterruptedException, IOException,
			TranslatorFormatException, NullTranslationException {
		ArrayList<String> textArray = new ArrayList<String>();
		textArray.add(text);
		// The one-element list yields a one-element result, so get(0) is the translation of text.
		return translate(calrelinClient, langPair, textArray).get(0);
	}

}
