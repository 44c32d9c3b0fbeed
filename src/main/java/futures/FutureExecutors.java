package futures;

import java.util.concurrent.Executor;

/**
 * Executors shared by the futures.
 */
public final class FutureExecutors {
	private static final Executor DIRECT = new Executor() {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	};

	private FutureExecutors() {
	}

	/** Runs each task in the thread that hands it in. */
	public static Executor directExecutor() {
		return DIRECT;
	}
}
