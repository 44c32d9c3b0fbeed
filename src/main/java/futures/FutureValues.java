package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class FutureValues {
	private FutureValues() {
	}

	/** Waits for the value, keeping the interrupt for the caller instead of giving up. */
	static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
