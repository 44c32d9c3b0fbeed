/*
 * Unchecked exception that always takes a message string and adds nothing else.
 */
package protocol;

public final class InvalidStateException extends RuntimeException {
	public InvalidStateException(String s) {
		super(s);
	}

}
