/*
 * Stand-in: a small working replacement for ExpectJ 1.x (not served by Maven Central),
 * written from what this project calls. The matching is done by expectit.
 */
package expectj;

/**
 * An expect or send that failed: a timeout, the end of the stream, or an I/O fault.
 */
public class ExpectJException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpectJException(String message, Throwable cause) {
		super(message, cause);
	}
}
