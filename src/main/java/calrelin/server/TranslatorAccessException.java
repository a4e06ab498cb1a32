package calrelin.server;

/**
 * Thrown when the translator cannot be reached or refuses access.
 */
public class TranslatorAccessException extends Exception {

	/**
	 * Fixed id keeps deserialization working when the class changes.
	 */
	private static final long serialVersionUID = -2964651287027674187L;

}
