package receiver;

/**
 * Its class is the lock that startup holds while the runtime is shut down and started again, so
 * that a pause can't run in between; nothing else is asked of it.
 */
public final class PauseReceiver {
	private PauseReceiver() {
	}
}
