/*
 * Checked exception thrown when the server answers a document header, segment or footer with
 * ERROR.
 */
package calrelin.api;

public class TranslatorFormatException extends Exception {

	private static final long serialVersionUID = -1687877660449170048L;

	public TranslatorFormatException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public TranslatorFormatException(String msg) {
		super(msg);
	}

}
