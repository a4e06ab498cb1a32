package calrelin.server;

/**
 * Thrown when the translation server reports a failure of its own.
 */
public class ExternalServerException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable after recompiling.
	 */
	private static final long serialVersionUID = -8607234534772977956L;

}
