/*
 * Accepts connections until the server socket fails or is closed by stop(), handing each accepted
 * socket to a new ConnectionHandler.
 */
package com.lanladex.android.streaming;

import java.io.IOException;

final class ServerAcceptLoop implements Runnable {
  final StreamServer server;
  
  ServerAcceptLoop(StreamServer server) {
    this.server = server;
  }
  
  @Override
  public final void run() {
    try {
      for (;;) {
        new ConnectionHandler(server, server.serverSocket.accept());
      }
    } catch (final IOException ignored) {
    }
  }
  
}
