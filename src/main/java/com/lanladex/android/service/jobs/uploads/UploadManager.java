/*
 * Queues file uploads into a torrent session, persists them through the job store and runs them
 * one at a time on a single daemon worker thread. Each add path first asks the UploadJobList for
 * an unfinished job with the same name. addJob then saves the job, puts it at the front of the
 * list, posts JOB_CREATED and hands it to the blocking queue. The shared lock guards the paused,
 * offline, networkConnected, currentJob and retryDelay fields that UploadWorker reads. Methods
 * that change them call notifyAll so a waiting worker checks them again.
 */
package com.lanladex.android.service.jobs.uploads;

import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import app.access.FileName;
import app.device3.ConnectionAction;
import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import protocol.InvalidFileNameException;
import sys.IoUtils;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class UploadManager implements ConnectionAction, EventListener {


    /**
     * Monitor shared with UploadWorker and PauseTask; each wait and notifyAll on it must happen
     * while holding it.
     */
    protected final Object lock = new Object();
    public final LanladexService service;
    public final UploadJobList jobList;
    final UploadJobDatabase jobStore;
    final BlockingQueue<UploadJob> queue;
    /**
     * Job the worker is running now; goOffline waits on the lock until the worker sets it back to
     * null.
     */
    UploadJob currentJob;
    /**
     * Backoff in milliseconds after a DeadlineException. The worker resets it to 30 seconds on
     * every take and raises it by half after each timed-out try, giving 30000, 45000, 67500.
     * onEvent resets it when the network comes back.
     */
    long retryDelay = 30 * 1000;
    boolean paused;
    boolean offline;
    boolean networkConnected;
    /**
     * Assigned only in startWorker under the lock and never reset in the code shown, so only one
     * worker thread is ever created.
     */
    private Thread workerThread;


    public UploadManager(LanladexService service) {
        this.service = service;
        // Starts offline, so a worker started by an early addJob waits on the lock instead of
        // running jobs.
        offline = true;
        jobStore = new UploadJobDatabase(service);
        jobList = new UploadJobList(service);
        queue = new LinkedBlockingQueue<UploadJob>();
    }


    /**
     * Queues an upload named after the given file, by delegating to
     * {@link #enqueueUpload(TorrentSession, File, String, ItemKey, boolean, boolean, boolean)}
     */
    public final void queueUpload(TorrentSession session, File file, boolean deleteOnExit, ItemKey ownedUser, boolean offAutoUpload) {
        enqueueUpload(session, file, file.getName(), ownedUser, offAutoUpload, false, deleteOnExit);
    }


    /**
     * Queues and persists an upload under the given destination name, by delegating to
     * {@link #enqueueUpload(TorrentSession, File, String, ItemKey, boolean, boolean, boolean)}
     */
    public final void queueNamedUpload(TorrentSession session, File file, String destname, ItemKey ownedUser, boolean offAutoUpload) {
        // Named uploads are always saved to the job store and never delete the local file.
        enqueueUpload(session, file, destname, ownedUser, true, offAutoUpload, false);
    }

    /**
     * Queues a new file upload unless an unfinished upload with the same name exists in the session.
     */
    private void enqueueUpload(TorrentSession session, File file, String name, ItemKey key, boolean persist, boolean offAutoUpload, boolean delete) {
        // findJob matches both the name and the session's info hash. A finished job with the same
        // name does not block a new one.
        if (!hasPendingJob(session, name)) {
            addJob(new NewFileUploadJob(service, session, file, name, key, offAutoUpload, delete),
                    persist);
        }
    }

    /**
     * Queues an upload, replacing the remote file if one with the same name already exists.
     *
     * @param session       The {@link TorrentSession}
     * @param file          The file to queue for upload
     * @param name          Destination name.
     * @param ownedUser
     * @param offAutoUpload
     */
    public final void queueUploadIfAbsent(TorrentSession session, File file, String name, ItemKey ownedUser, boolean offAutoUpload) {
        if (!hasPendingJob(session, name)) {
            try {
                try {
                    // An existing remote file with this name supplies the info hash that the
                    // ReplaceFileUploadJob replaces. With no such file, a plain new-file upload is
                    // queued instead.
                    Torrent torrentFile = session.findTorrent(new FileName(name));
                    ItemKey userBeforeSync = torrentFile == null ? null : torrentFile.getInfoHash();
                    if (userBeforeSync == null) {
                        //no previous file with given name found
                        addJob(new NewFileUploadJob(service, session, file, name, ownedUser, offAutoUpload, false), true);
                    } else {
                        ReplaceFileUploadJob job = new ReplaceFileUploadJob(service,
                                session, userBeforeSync, name, file, ownedUser, offAutoUpload, true, 0, false);
                        addJob(job, true);
                    }
                } catch (FlaggedException e) {
                }
            } catch (InvalidFileNameException e) {
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, so code further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }


    public final void addResumableUpload(TorrentSession existingSession, ItemKey previousVersion,
                                         String fileName, File newUpload, ItemKey ownedUserafterSync, boolean replace,
                                         boolean pauseImmediately, long maxUploadBytes, boolean moveToUploadDir) {
        if (!hasPendingJob(existingSession, fileName)) {
            try {
                String localSource = newUpload.getAbsolutePath();
                File uploadrealFile;
                boolean durable = false;

                // files outside the upload directory are copied into it first
                if (!service.getApp().getTempDir().equals(newUpload.getParentFile())) {
                    uploadrealFile = service.getApp().createUniqueTempFile(newUpload.getName());
                    IoUtils.copyFile(newUpload, uploadrealFile);
                    durable = true;
                } else {
                    uploadrealFile = newUpload;
                }
                ReplaceFileUploadJob job = new ReplaceFileUploadJob(service, existingSession,
                        previousVersion, fileName, uploadrealFile, ownedUserafterSync, pauseImmediately, false, maxUploadBytes,
                        moveToUploadDir);
                if (durable) {
                    jobStore.updateUploadPath(job, localSource);
                }
                // Here the replace argument is what decides whether addJob saves the job.
                addJob(job, replace);
            } catch (IOException ex) {
                // A failed copy is reported to the problem queue and nothing is queued.
                service.getProblemQueue().enqueue(ex, service.getString(R.string.error_upload_failed), String.format(service.getString(R.string.upload_failed_generic), newUpload), false);
            }
        }
    }


    /**
     * Saves the job first when asked, then moves it to the head of the list. removeJob persists
     * and drops an equal job already listed, so re-adding a job does not list it twice. Every call
     * adds the job to the queue and makes sure the worker thread exists.
     */
    public final void addJob(UploadJob job, boolean persist) {
        if (persist) {
            jobStore.saveUpload(job);
        }
        synchronized (jobList) {
            jobList.removeJob(job);
            jobList.jobs.add(0, job);
        }
        jobList.service.getApp().getEventManager().post(EventType.JOB_CREATED, null);

        // The queue is unbounded, so add never blocks; the worker picks the job up with take.
        queue.add(job);
        startWorker();
    }

    /**
     * @param session   the TorrentSession
     * @param filename2 the name of the file in the remote filesystem
     * @return whether an unfinished upload with that name exists in the session
     */
    private boolean hasPendingJob(TorrentSession session, final String filename2) {
        UploadJob job = jobList.findJob(session, filename2);
        return job != null && !job.getState().isFinished();

    }

    private void startWorker() {
        synchronized (lock) {
            // The check and the creation happen under the lock, so two concurrent callers cannot
            // both start a thread.
            if (workerThread == null) {
                workerThread = new Thread(new UploadWorker(this), UploadManager.this.getClass().getSimpleName());
                // Daemon thread, so the endless worker loop does not keep the process alive.
                workerThread.setDaemon(true);
                workerThread.start();
            }
        }
    }

    /**
     * @return true if the queue holds only automatic uploads
     */
    protected final boolean isQueueEmpty() {
        synchronized (lock) {
            // Iterating a LinkedBlockingQueue is weakly consistent and does not throw on
            // concurrent add or take. An empty queue also returns true.
            for (UploadJob uj : queue) {
                if (!uj.isAutomatic())
                    return false;
            }
        }
        return true;
    }

    @Override
    public final void execute() {
        loadJobs();
    }

    /**
     * Loads the persisted jobs.
     */
    private void loadJobs() {
        // Passes this manager and the temp directory to the job store, which rebuilds the
        // persisted uploads.
        jobStore.restoreUploads(UploadManager.this, service.getApp().getTempDir());
    }

    /**
     * Marks the manager paused. takeRunnableJobs calls resume on each automatic active job and
     * returns it; each one is then saved and re-queued if missing. While paused, the worker keeps
     * putting those jobs back. notifyAll makes a waiting worker check the flags again.
     */
    public final void pause() {
        synchronized (lock) {
            paused = true;
            for (UploadJob uj : jobList.takeRunnableJobs()) {
                jobStore.saveUpload(uj);
                if (!queue.contains(uj))
                    queue.add(uj);

            }
            lock.notifyAll();
        }
    }

    public final void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
            // startWorker takes the same lock again, which Java monitors allow.
            startWorker();
        }
    }

    /**
     * Persisted jobs are loaded while holding the lock, before the worker is woken. Only then does
     * the manager subscribe to NETWORK_CONNECTED.
     */
    public final void goOnline() {
        synchronized (lock) {
            offline = false;
            loadJobs();
            lock.notifyAll();
        }
        service.getApp().getEventManager().register(this, EnumSet.of(EventType.NETWORK_CONNECTED));
    }

    /**
     * Unsubscribes from network events, then calls resume and persist on each queued job before
     * emptying the queue. It then blocks until the worker clears currentJob; an interrupt ends the
     * wait early and restores the flag.
     */
    public final void goOffline() {
        service.getApp().getEventManager().unregister(this, EnumSet.of(EventType.NETWORK_CONNECTED));
        for (UploadJob job : queue) {
            job.resume();
            job.persist();
        }
        queue.clear();
        synchronized (lock) {
            offline = true;
            // wait for the running job to terminate
            while (currentJob != null) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // With false, removeJobs never skips an entry, so the whole job list is emptied.
        jobList.removeJobs(false);
    }

    @Override
    public final void onEvent(EventType event, Object data) {
        // Only the first NETWORK_CONNECTED after a timeout counts, because the worker clears
        // networkConnected on a DeadlineException. The reset backoff and notifyAll cut the
        // worker's retry wait short.
        synchronized (lock) {
            if (!networkConnected && event == EventType.NETWORK_CONNECTED) {
                networkConnected = true;
                retryDelay = 30 * 1000;
                lock.notifyAll();
            }
        }
    }

}
