/*
 * Unchecked exception base built from a message object, a message with cause, or a cause whose
 * message is reused.
 */
package protocol;

public class BaseRuntimeException extends RuntimeException {
	boolean flag = false;
	
	public BaseRuntimeException() {
	}

	public BaseRuntimeException(Object obj) {
		super(obj == null ? null : obj.toString());
	}

	public BaseRuntimeException(String message, Throwable t) {
		super(message, t);
	}

	public BaseRuntimeException(Throwable t, byte b) {
		super(t.getMessage(), t);
	}

	/**
	 * The char argument only selects the private constructor; t must be non-null because its
	 * getMessage is called.
	 */
	public BaseRuntimeException(Throwable t) {
		this(t, '\0');
	}

	private BaseRuntimeException(Throwable t, char c) {
		super(t.getMessage(), t);
	}
}
