package com.lanladex.android.streaming;

import android.util.Log;

import com.lanladex.android.R;

final class MusicServiceErrorListener implements ErrorCallback {
  final StartStreamingRunnable session;

  MusicServiceErrorListener(final StartStreamingRunnable task) {
    session = task;
  }

  @Override
  public final void onError(final Throwable e) {
    // Only a stream that is still active triggers a service-wide release with a user-facing
    // setup error; otherwise the exception is just logged.
    if (!session.stream.isReleased()) {
      Log.w("lanladex.streaming.MusicService", "Exception in NanoHTTPD. releasing. player:" + session.stream, e);
      session.service.release(session.service.getString(R.string.error_mediaplayer_setup));
    }
    else {
      Log.w("lanladex.streaming.MusicService", "Exception in NanoHTTPD. player:" + session.stream, e);
    }
  }
}
