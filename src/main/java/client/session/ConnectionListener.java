package client.session;

/**
 * Told when a request on the connection failed, by a connection or a remote error.
 */
public interface ConnectionListener {
	void onError(Exception e);
}
