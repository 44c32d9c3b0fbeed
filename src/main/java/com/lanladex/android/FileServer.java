package com.lanladex.android;

import sys.Sink;

/**
 * The lock event: tells each registered screen helper that the app was left and the session must
 * be locked.
 */
final class FileServer implements Sink<BooleanCallback> {

    @Override
    public final void accept(BooleanCallback callback) {
        callback.onResult(true);
    }
}
