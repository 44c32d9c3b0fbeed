package session;

/**
 * Told when a session's quota has been loaded or refreshed.
 */
public interface QuotaListener {
	void quotaChanged();
}
