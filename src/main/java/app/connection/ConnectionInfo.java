/*
 * Builds an HTML-style status text out of three sources: the shared proxy client's connection
 * state, the session manager's session and traffic counter, and two cache-settings sizes formatted
 * as per-second byte rates. Nothing is cached, so each call reflects the current state.
 */
package app.connection;

import app.codec2.Formats;
import app.session.SessionManager;
import settings.CacheSettings;
import info.TitledItem;
import net.jalriro.address.SharedProxyClient;

/**
 * Read-only status item titled "Connection Info"; it holds references and reads every value fresh
 * on each getText call.
 */
public final class ConnectionInfo extends TitledItem {
  private SessionManager network;
  private CacheSettings limits;
  
  public ConnectionInfo(SessionManager context, CacheSettings settings) {
    super("Connection Info");
    network = context;
    limits = settings;
  }
  
  @Override
  public final String getText() {
    String description = "";
    // The connection state comes from the process-wide proxy client singleton, not from the
    // session manager passed in.
    description += "Connected to network: "+SharedProxyClient.getInstance().getConnectionState()+"<br />";
    description += network.getSession()+"<br />";
    description += "Outgoing traffic limit: "+Formats.formatBytes(limits.getMinBufferSize())+"/s<br />";
    description += "Incoming traffic limit: "+Formats.formatBytes(limits.getMaxCacheSize())+"/s<br />";
    // The traffic counter's toString takes the counter's lock and recomputes both current rates on
    // every call.
    description += "Traffic statistics:\n"+network.trafficCounter.toString()+"<br />";
    return description;
  }
}
