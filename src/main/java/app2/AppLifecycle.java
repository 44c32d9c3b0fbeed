/*
 * Tracks one application's run state through a singleton. The state is running while shutdownCause
 * is null; runShutdown records the first cause and stops the registered hooks, and shutdown()
 * returns to the running state and clears the application. Tasks passed to runLater wait in
 * pendingTasks until an application is set, markReady has run and the state is running. They are
 * then handed to TaskExecutor and the list is dropped, so later tasks go straight to the executor.
 * The constructor may install the instance as the default uncaught exception handler, so an
 * uncaught throwable triggers runShutdown.
 */
package app2;

import app.AppContexts;
import app.platform.PlatformSettings;
import async.Stoppable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import protocol.BaseRuntimeException;
import protocol.DefaultBaseException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLifecycle implements Thread.UncaughtExceptionHandler {
	private static final Logger log = LoggerFactory.getLogger(AppLifecycle.class);
	private CommonApplication app;

	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Set by markReady and never cleared in this class.
	 */
	private boolean ready = false;
	/**
	 * Non-null while tasks are being queued, and null after the flush.
	 */
	private ArrayList<Runnable> pendingTasks;
	private BaseRuntimeException shutdownCause;
	private final ArrayList<Stoppable> shutdownHooks = new ArrayList<Stoppable>();

	private AppLifecycle() {
		pendingTasks = new ArrayList<Runnable>();
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// An existing handler is kept unless its class is named "ThreadKiller".
		boolean needSetDefaultHandler = defaultHandler == null || defaultHandler.getClass().getSimpleName().equals("ThreadKiller");
		if (needSetDefaultHandler) {
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	public final void addShutdownHook(Stoppable hook) {
		BaseRuntimeException cause;
		synchronized (this) {
			if (isRunning()) {
				shutdownHooks.add(hook);
				return;
			}
			cause = shutdownCause;
		}
		// Not running implies a cause was recorded. The hook is then stopped at once on the
		// caller's thread, outside the lock.
		assert cause != null;
		hook.stop();
	}
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// ThreadDeath comes from Thread.stop and does not trigger a shutdown.
		if (e instanceof ThreadDeath) {
			return;
		}
		e.printStackTrace();
		runShutdown(e instanceof BaseRuntimeException ? (BaseRuntimeException)e : new BaseRuntimeException(e, (byte) 0));
	}

	private boolean isRunning() {
		return shutdownCause == null;
	}
	public final void checkNotInitialized() {
		// Callers must hold this object's monitor, which is checked only when assertions are
		// enabled.
		assert Thread.holdsLock(this);
		if (app != null) {
			throw new BaseRuntimeException(app + " is already initialized");
		}
	}
	public final void setApplication(CommonApplication app) {
		assert Thread.holdsLock(this);
		if (this.app != null) {
			throw new RuntimeException("app must be null");
		}
		this.app = app;
		flushPendingTasks();
		log.debug("");
	}
	private synchronized CommonApplication getApplication() {
		if (this.app == null) {
			throw new BaseRuntimeException("No application registered");
		}
		return app;
	}
	public static boolean isApplicationSet() {
		return INSTANCE.app != null;
	}
	public static CommonApplication currentApplication() {
		return INSTANCE.getApplication();
	}
	public final synchronized void markReady() {
		this.ready = true;
		flushPendingTasks();
	}
	private synchronized void flushPendingTasks() {
		if (this.pendingTasks != null && isRunning() && isApplicationSet() && ready) {
			for (Runnable task : pendingTasks) {
				TaskExecutor.instance.schedule(0L, 5000, task);
			}
			pendingTasks = null;
		}
	}
	public final synchronized void runLater(Runnable task) {
		if (this.pendingTasks == null) {
			TaskExecutor.instance.schedule(0L, 5000, task);
		} else {
			pendingTasks.add(task);
		}
	}

	public static void initialize() {
		// Records a cause, so the lifecycle stops running and any registered hooks are stopped,
		// until shutdown() is called.
		INSTANCE.runShutdown(new DefaultBaseException());
	}
	public final void shutdown() {
		// Makes isRunning true again under the lock. The hook list is cleared only when a shutdown
		// already stopped its hooks; StartupTask calls this at every start.
		synchronized (this) {
			if (shutdownCause != null) {
				shutdownHooks.clear();
			}
			shutdownCause = null;
			AppContexts.reset();
			app = null;
		}
	}
	private void runShutdown(BaseRuntimeException cause) {
		try {
			synchronized (this) {
				// Only the first cause counts; later calls return without stopping the hooks
				// again.
				if (!isRunning()) {
					return;
				}
				assert cause != null;
				shutdownCause = cause;
			}
			// Hooks are stopped in reverse order of registration
			for (int index = shutdownHooks.size() - 1; index >= 0; index--) {
				try {
					shutdownHooks.get(index).stop();
				} catch (Throwable e) {
					// A failing hook is logged and the remaining hooks are still stopped.
					LoggerFactory.getLogger(AppLifecycle.class).error("Error during shutdown", e);
				}
			}
		} catch (Throwable e) {
			LoggerFactory.getLogger(AppLifecycle.class).error("", e);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	private static PlatformSettings globalSettings;
	public static PlatformSettings getGlobalSettings() {
		return globalSettings;
	}
	public static void setGlobalSettings(PlatformSettings settings) {
		globalSettings = settings;
	}
	private static final AppLifecycle INSTANCE = new AppLifecycle();
	public static AppLifecycle getInstance() {
		return INSTANCE;
	}
}
