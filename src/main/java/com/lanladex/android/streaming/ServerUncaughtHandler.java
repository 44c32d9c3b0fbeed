/*
 * Passes an uncaught exception from a server thread to the server's error callback, or logs it
 * when no callback is set, and then stops the server.
 */
package com.lanladex.android.streaming;

import android.util.Log;

final class ServerUncaughtHandler implements Thread.UncaughtExceptionHandler {
  final StreamServer server;

  ServerUncaughtHandler(final StreamServer server) {
     this.server = server;
  }
  
  @Override
  public final void uncaughtException(final Thread t, final Throwable e) {
    if (server.errorListener != null) {
      server.errorListener.onError(e);
    }
    else {
    Log.w("lanladex.streaming.NanoHTTPD", e);}
    server.stop();
  }

}
