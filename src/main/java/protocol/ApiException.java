/*
 * Checked exception base, built bare or wrapping a cause; it adds no state.
 */
package protocol;

public class ApiException extends Exception {

	public ApiException() {
	}

	public ApiException(Throwable cause) {
		super(cause);
	}
}
