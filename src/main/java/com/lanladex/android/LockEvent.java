package com.lanladex.android;

import sys.Sink;

/**
 * The lock event: tells each registered screen helper and the service that the app was left and
 * the session must be locked (true), or that the user is back and the session runs again (false).
 */
final class LockEvent implements Sink<BooleanCallback> {

    private final boolean locked;

    LockEvent(boolean locked) {
        this.locked = locked;
    }

    @Override
    public final void accept(BooleanCallback callback) {
        callback.onResult(locked);
    }
}
