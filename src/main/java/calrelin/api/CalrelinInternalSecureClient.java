/*
 * Extends the secure translation client with a document translation that lets the caller set the
 * two header flags that the base client always sends as "true" and "false". Each constructor
 * connects and logs in through the base class. translate then sends a header line, one line per
 * segment and a footer line over the inherited channel, and collects one reply per segment in
 * order. Any null or ERROR-prefixed reply stops the exchange with an exception. The one-string
 * overload wraps its text in a single-element list.
 */
package calrelin.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calrelin.server.ExternalServerException;
import calrelin.server.ExternalToolException;
import calrelin.server.TranslatorAccessException;

public class CalrelinInternalSecureClient extends CalrelinSecureClient{
    
    /**
     * Passes a timeout of 0 to the base class, which hands it to setSoTimeout, so reads wait
     * without limit.
     */
    public CalrelinInternalSecureClient(String hostname, int port, 
            String companyName, String password) {
        super(hostname, port, companyName, password);
    }

    /**
     * The timeout is in milliseconds; connecting and logging in happen here, so failures surface
     * from the constructor as RuntimeException.
     */
    public CalrelinInternalSecureClient(String hostname, int port, 
            String companyName, String password, int timeout) {
        super(hostname, port, companyName, password, timeout);
    }
    
    /**
     * Send the request and get the list of parsed translations from the server.
     * Translate called as internal Calrelin client; allows for no TM and for testing mode.
     * 
     * @param calrelinClient
     * @param langPair
     * @param segments
     * @param useTMem
     * @param testingMode
     * @return
     * @throws ExternalToolException
     * @throws TranslatorAccessException
     * @throws ExternalServerException
     * @throws InterruptedException
     * @throws IOException
     * @throws TranslatorFormatException
     * @throws NullTranslationException 
     */
    public synchronized List<String> translate(String calrelinClient,
            String langPair, List<String> segments, boolean useTMem, boolean testingMode)
            throws ExternalToolException,
            TranslatorAccessException,
            ExternalServerException,
            InterruptedException,
            IOException,
            TranslatorFormatException,
            NullTranslationException {
        // Every field, the last one included, is followed by the delimiter. For client "c", pair
        // "en-fr", useTMem true and testingMode false the line is "<safabadocument>_#!_c_#!_" +
        // companyName + "_#!_en-fr_#!_true_#!_false_#!_".
        String docHeader = DOCUMENT_HEADER +
                FIELD_DELIMITER +
                calrelinClient +
                FIELD_DELIMITER +
                companyName +
                FIELD_DELIMITER +
                langPair +
                FIELD_DELIMITER +
                (useTMem ? "true" : "false") +
                FIELD_DELIMITER +
                (testingMode ? "true" : "false") +
                FIELD_DELIMITER;
        // Both this method and the base translate are synchronized on the same instance, so
        // another thread's lines cannot be sent between this document's lines on the shared
        // channel.
        String docHeaderResponse = lineTextChannel.communicate(docHeader);
        if (docHeaderResponse == null) {
            throw new NullTranslationException("No reply to the document header! Client may be disconnected! " +
                    docHeaderForException(docHeader));
        }
        if (docHeaderResponse.startsWith("ERROR")) {
            throw new TranslatorFormatException("Document header not accepted. " +
                    docHeaderForException(docHeader));
        }
        List<String> translations = new ArrayList<String>();
        for (String segment : segments) {
            // Each segment goes as its own message with a fixed "true" field, and its reply is
            // matched to it only by order.
            String message = segment +
                    FIELD_DELIMITER +
                    "true" +
                    FIELD_DELIMITER;
            String translation = lineTextChannel.communicate(message);
            // A null reply ends the loop before the footer is sent, and the translations gathered
            // so far are dropped.
            if (translation == null){
                log.error("No Translation from CalrelinSecureServer! Client may be disconnected!");
                throw new NullTranslationException("No Translation from CalrelinSecureServer! Client may be disconnected! "
                		+ docHeaderForException(docHeader));
            } else if (translation.startsWith("ERROR")) {
                throw new TranslatorFormatException(String.format(
                        "Translation segment not accepted: \"%s\". ", segment) +
                        docHeaderForException(docHeader));
            }
            // Index i of the result holds the reply to segments.get(i); an empty segment list
            // still sends header and footer and returns an empty list.
            translations.add(translation);
        }
        String docFooter = DOCUMENT_FOOTER +
                FIELD_DELIMITER;
        
        // The footer reply is checked too, so a rejection here still throws after every segment
        // was translated, and nothing is returned.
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
    
    /**
     * Translate called as internal Calrelin client; allows for no TM and for testing mode.
     * 
     * @param calrelinClient
     * @param langPair
     * @param text
     * @param useTMem
     * @param testingMode
     * @return
     * @throws ExternalToolException
     * @throws TranslatorAccessException
     * @throws ExternalServerException
     * @throws InterruptedException
     * @throws IOException
     * @throws TranslatorFormatException
     * @throws NullTranslationException 
     */
	public String translate(String calrelinClient, String langPair, String text,
            boolean useTMem, boolean testingMode) throws ExternalToolException,
            TranslatorAccessException, ExternalServerException,
            InterruptedException, IOException, TranslatorFormatException, 
            NullTranslationException {
        ArrayList<String> textArray = new ArrayList<String>();
        textArray.add(text);
        // The one-element list yields a one-element result, so get(0) is the translation of text.
        return translate(calrelinClient, langPair, textArray, useTMem, testingMode).get(0);
    }

}
