package com.lanladex.android;

/**
 * Runs while no screen of the app is shown. If no screen comes back within 3000 ms the app was
 * left rather than switching screens, and the next screen shown posts the lock event.
 * LanladexApplication interrupts it when a screen resumes.
 */
final class PauseTimer extends Thread {

    static final long GRACE_MILLIS = 3000;

    PauseTimer() {
        super("Lanladex PauseTimer");
        setDaemon(true);
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(GRACE_MILLIS);
            LanladexApplication.exitScheduled = true;
        } catch (InterruptedException e) {
            // a screen came back in time
        }
    }
}
