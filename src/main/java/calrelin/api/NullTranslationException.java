package calrelin.api;

/**
 * Thrown when the server gives no reply to a document header, segment or footer, which can mean
 * the connection was lost mid-document.
 */
public class NullTranslationException extends Exception {

	private static final long serialVersionUID = 8146816170712776258L;

	public NullTranslationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public NullTranslationException(String msg) {
		super(msg);
	}

}
