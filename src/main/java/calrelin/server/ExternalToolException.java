package calrelin.server;

/**
 * Thrown when a tool that the translation server calls fails.
 */
public class ExternalToolException extends Exception {

	/**
	 * Kept fixed so serialized forms stay compatible across builds.
	 */
	private static final long serialVersionUID = -6759260714307448180L;

}
