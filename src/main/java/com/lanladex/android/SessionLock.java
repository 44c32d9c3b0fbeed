package com.lanladex.android;

import android.app.Activity;
import android.content.Intent;

import com.lanladex.android.activity.ScreenLockActivity;

import sys.Time;

/**
 * The PIN lock of the session. While a PIN is set (lockRequired), leaving the app for at least
 * the timeout locks the session, and the next screen that resumes asks for the PIN first (the
 * lock screen in its enter step, request code 4).
 */
public final class SessionLock {

    /** True while a PIN is set. */
    public volatile boolean lockRequired;

    private long timeoutMillis;
    private long leftAt;
    private boolean locked;
    /** A lock event (true) went out and its answer (false) has not yet. */
    private boolean lockEventSent;

    public SessionLock(boolean lockRequired, long timeoutMinutes) {
        this.lockRequired = lockRequired;
        this.timeoutMillis = timeoutMinutes * 60 * 1000;
        this.leftAt = Time.millis();
    }

    /** The PIN timeout changed in the settings; it applies from the next time the app is left. */
    public synchronized void setTimeout(long timeoutMinutes) {
        this.timeoutMillis = timeoutMinutes * 60 * 1000;
    }

    /** A screen goes away. */
    public synchronized void logout(Activity activity) {
        leftAt = Time.millis();
    }

    /** The screen was turned off. */
    public synchronized void pause() {
        leftAt = Time.millis();
    }

    public synchronized void pauseSync(Activity activity) {
        leftAt = Time.millis();
    }

    public synchronized void resumeSync(Activity activity) {
        leftAt = Time.millis();
    }

    public synchronized void stopSync(Activity activity) {
        leftAt = Time.millis();
    }

    /** The app was left: locks when a PIN is set and the app was away for the timeout or longer. */
    public synchronized void lock() {
        lockEventSent = true;
        if (lockRequired && Time.millis() - leftAt >= timeoutMillis) {
            locked = true;
        }
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The right PIN was entered. */
    public synchronized void unlock() {
        locked = false;
        leftAt = Time.millis();
    }

    /** The PIN was not confirmed (the lock screen was left at its first step): the user is here. */
    public synchronized void onLockCancelled() {
        leftAt = Time.millis();
    }

    /** The session runs again after the lock screen returned. */
    public synchronized void start() {
        unlock();
    }

    /**
     * Asks for the PIN while locked; once the user is back and the session is not (or no longer)
     * locked, the lock event's answer (false) wakes the service and the screens again.
     */
    public void onActivityResumed(Activity activity) {
        if (isLocked()) {
            if (!(activity instanceof ScreenLockActivity)) {
                Intent intent = new Intent(activity, ScreenLockActivity.class);
                intent.putExtra("extra.currentStep", 3);
                activity.startActivityForResult(intent, 4);
            }
        } else if (takeLockEventSent()) {
            LanladexApplication.postLockEvent(false);
        }
    }

    private synchronized boolean takeLockEventSent() {
        boolean sent = lockEventSent;
        lockEventSent = false;
        return sent;
    }
}
