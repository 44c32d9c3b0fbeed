/*
 * Connects a socket channel to one endpoint under the given proxy settings; the call may be
 * interrupted while connecting.
 */
package net.talletra;

import network.Endpoint;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract interface SocketConnector
{
  public abstract void connectSocket(ProxySettings paramProxySettings, Endpoint paramEndpoint, SocketChannel paramSocketChannel)
      throws IOException, InterruptedException;
}
