/*
 * Checked exception that optionally carries a message and adds no state.
 */
package protocol;

public final class GeneralException extends Exception{

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException() {
		super();
	}
}
