package rpc.errors;

/**
 * Unchecked wrapper for a request that failed while its caller waited: a connection error, a
 * protocol error or an interrupt, kept as the cause.
 */
public class RequestException extends RuntimeException {

	public RequestException(Throwable cause) {
		super(cause);
	}
}
