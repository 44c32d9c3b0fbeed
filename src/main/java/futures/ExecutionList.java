package futures;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener and executor pairs that run once, when execute is called; a pair added after that
 * runs at once.
 */
final class ExecutionList {
	private static final Logger log = LoggerFactory.getLogger(ExecutionList.class);

	private List<Runnable> runnables = new ArrayList<Runnable>();
	private List<Executor> executors = new ArrayList<Executor>();

	void add(Runnable runnable, Executor executor) {
		if (runnable == null || executor == null) {
			throw new NullPointerException();
		}
		synchronized (this) {
			if (runnables != null) {
				runnables.add(runnable);
				executors.add(executor);
				return;
			}
		}
		run(runnable, executor);
	}

	void execute() {
		List<Runnable> toRun;
		List<Executor> on;
		synchronized (this) {
			if (runnables == null) {
				return;
			}
			toRun = runnables;
			on = executors;
			runnables = null;
			executors = null;
		}
		for (int i = 0; i < toRun.size(); i++) {
			run(toRun.get(i), on.get(i));
		}
	}

	private static void run(Runnable runnable, Executor executor) {
		try {
			executor.execute(runnable);
		} catch (RuntimeException e) {
			// One failing listener must not keep the others from running.
			log.error("Listener " + runnable + " failed on " + executor, e);
		}
	}
}
