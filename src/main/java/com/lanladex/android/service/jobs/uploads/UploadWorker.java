/*
 * Endless worker loop, started once by UploadManager.startWorker, that runs queued jobs one at a
 * time. It waits while offline, or while paused with only automatic jobs queued. It then takes a
 * job and puts it back if it should not run yet. Otherwise it records the job as currentJob and
 * retries it with a growing delay on DeadlineException. Afterwards it removes the job from the
 * store and clears currentJob with notifyAll, which lets goOffline continue.
 */
package com.lanladex.android.service.jobs.uploads;

import rpc.errors.DeadlineException;

final class UploadWorker implements Runnable {

    final UploadManager manager;

    UploadWorker(UploadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (; ; ) {
            UploadJob job = null;
            try {
                synchronized (manager.lock) {
                    // A single wait, not a loop: any notifyAll or spurious wakeup moves on to
                    // take, which blocks until a job arrives.
                    if (manager.offline || manager.paused && manager.isQueueEmpty()) {
                        manager.lock.wait();
                    }
                }
                job = manager.queue.take();
                synchronized (manager.lock) {
                    manager.retryDelay = 30 * 1000;
                    // put the job back while offline, or when paused and the job is automatic
                    if (manager.offline || manager.paused && job.isAutomatic()) {
                        manager.queue.add(job);
                        job = null;
                    } else {
                        manager.currentJob = job;
                    }
                }
                if (job != null) {
                    for (boolean done = false; !done; ) {
                        try {
                            job.run();
                            done = true;
                        } catch (DeadlineException ex2) {
                            // retry with a growing delay
                            synchronized (manager.lock) {
                                manager.networkConnected = false;
                                // Waits at most retryDelay ms; a NETWORK_CONNECTED event wakes it
                                // early.
                                manager.lock.wait(manager.retryDelay);
                                manager.retryDelay += manager.retryDelay / 2;
                            }
                        }
                    }
                    synchronized (manager.lock) {
                        manager.jobStore.removeUpload(job);
                        manager.currentJob = null;
                        manager.lock.notifyAll();
                    }
                }
            } catch (InterruptedException ex) {
                // The interrupt is not restored here, so the loop goes on; the current job is
                // persisted before it is cleared.
                synchronized (manager.lock) {
                    if (manager.currentJob != null) {
                        manager.currentJob.persist();
                        manager.currentJob = null;
                    }
                    manager.lock.notifyAll();
                }
            } catch (CancelledException ex1) {
                synchronized (manager.lock) {
                    if (manager.currentJob != null) {
                        manager.currentJob.persist();
                        manager.currentJob = null;
                    }
                    manager.lock.notifyAll();
                }
            }
        }
    }
}
