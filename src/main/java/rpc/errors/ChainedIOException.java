package rpc.errors;

import java.io.IOException;

/**
 * A checked exceptions (sub-type of IOException) that includes the cause exception
 * with full stack trace
 */
public class ChainedIOException extends IOException {
	
	public ChainedIOException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
	
	public ChainedIOException(Throwable cause) {
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
	
	public ChainedIOException rewrap() {
		String message = getMessage();
		if (message != null) {
			return new ChainedIOException(message, this);
		}
		return new ChainedIOException(this);
	}
}
