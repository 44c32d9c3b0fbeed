package session;

/**
 * Told when the session's pairs change: once for each new pending pair, and once after a full
 * update. A listener that makes no difference between the two takes both as onChanged.
 */
public interface SessionListener {
	default void onPendingChanged() {
		onChanged();
	}

	void onChanged();
}
