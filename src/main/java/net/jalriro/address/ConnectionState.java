package net.jalriro.address;

import sys.Sink;
import sys.WeakListenerSet;

public final class ConnectionState implements Sink {
	
	public WeakListenerSet<ConnectionListener> listeners = new WeakListenerSet<ConnectionListener>();
	
	/**
	 * Starts connecting; the first setOnline clears connecting for good.
	 */
	public boolean connecting = true;
	public boolean online = false;

	@Override
	public final void accept(Object value) {
		// Every dispatched listener must be a ConnectionListener, or this cast fails.
		final ConnectionListener listener = (ConnectionListener)value;
		listener.onConnectionStateChanged();
	}

	public ConnectionState(boolean online) {
		this.online = online;
	}

	public final void setOnline(boolean value) {
		this.connecting = false;
		// Listeners are notified only on an actual change, each receiving this state through
		// accept().
		if (this.online != value) {
			this.online = value;
			this.listeners.dispatch(this);
		}
	}
	
	@Override
	public final String toString() {
		return (this.online ? "online" : "offline")
			+ (this.connecting ? " (connecting)" : "");
	}
}
