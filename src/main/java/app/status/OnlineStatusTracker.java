/*
 * Reads the shared proxy client's connection state and registers itself as a listener on it at
 * construction. Change notices are passed on to weakly held online-status listeners.
 */
package app.status;

import com.lanladex.service.misc.IOnlineStatusListener;

import net.jalriro.address.ConnectionListener;
import net.jalriro.address.ConnectionState;
import net.jalriro.address.SharedProxyClient;

import sys.Sink;
import sys.WeakListenerSet;

public final class OnlineStatusTracker implements ConnectionListener,
        Sink {
    private final WeakListenerSet<IOnlineStatusListener> listeners = new WeakListenerSet<>();

    @Override
    public final void accept(final Object reason) {
        getOnlineStatus();
    }

    public OnlineStatusTracker() {
        connectionState.listeners.add((ConnectionListener) this);
    }

    /**
     * Field initializers run before the constructor body, so this field is set before the
     * constructor registers the listener.
     */
    private final ConnectionState connectionState = SharedProxyClient
            .getInstance().getConnectionState();

    /**
     * Connecting counts as online, so only ONLINE or OFFLINE is ever returned.
     */
    public final OnlineState getOnlineStatus() {
        final boolean online = connectionState.online
                || connectionState.connecting;

        return online ? OnlineState.ONLINE : OnlineState.OFFLINE;
    }

    @Override
    public final void onConnectionStateChanged() {
        listeners.notifyListeners(this);
    }

}
