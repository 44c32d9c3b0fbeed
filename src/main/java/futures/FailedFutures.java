package futures;

/**
 * Futures that have already failed.
 */
public final class FailedFutures {
	private FailedFutures() {
	}

	public static <V, X extends Exception> ExceptionalFuture<V, X> of(X exception) {
		return Futures.immediateFailedCheckedFuture(exception);
	}
}
