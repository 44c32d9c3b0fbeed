package futures;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A listenable future whose checked getters report a failure as the exception type X.
 */
public interface ExceptionalFuture<V, X extends Exception> extends ListenableFuture<V> {

	V checkedGet() throws X;

	V checkedGet(long timeout, TimeUnit unit) throws TimeoutException, X;

	default V getChecked(long timeout, TimeUnit unit) throws TimeoutException, X {
		return checkedGet(timeout, unit);
	}

	default V await(long timeout, TimeUnit unit) throws TimeoutException, X {
		return checkedGet(timeout, unit);
	}
}
