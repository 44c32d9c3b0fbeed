/*
 * Runnable that marks the given UploadManager offline under its lock. UploadWorker reads that flag
 * before and after taking a job from the queue.
 */
package com.lanladex.android.service.jobs.uploads;

public final class PauseTask implements Runnable {


    final UploadManager manager;

    public PauseTask(final UploadManager manager) {

        this.manager = manager;
    }

    @Override
    public final void run() {
        synchronized (manager.lock) {
            manager.offline = true;
        }
    }

}
