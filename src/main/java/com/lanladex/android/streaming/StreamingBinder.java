/*
 * Binder that gives bound clients the MusicService it was created with, for direct calls on the
 * service.
 */
package com.lanladex.android.streaming;

import android.os.Binder;

public final class StreamingBinder extends Binder {
  final MusicService service;

  public StreamingBinder(final MusicService service) {
    this.service = service;
  }

  public final MusicService getService() {
    return service;
  }
}
