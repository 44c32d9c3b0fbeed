package session;

/**
 * Told when the session's pairs change: once for each new pending pair, and once after a full
 * update.
 */
public interface SessionListener {
	void onPendingChanged();

	void onChanged();
}
