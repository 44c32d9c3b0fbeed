package com.lanladex.android.service.jobs.uploads;

import app.access.KeyPair;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.event2.EventListener;
import app.event2.EventType;
import app.io.OwnerElementKey;
import jobs.Job;
import jobs.JobList;
import listeners.FolderListener;
import sys.ArrayUtils;
import torrent.ItemKey;
import torrent.TorrentSession;

import com.lanladex.android.service.LanladexService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds upload jobs with the newest first, since addJob inserts at index 0. Every access to jobs
 * goes through this object's monitor. Folder callbacks start only after STARTUP_DONE, when onEvent
 * registers with the cache event bus.
 */
public final class UploadJobList implements FolderListener, EventListener {

    public final LanladexService service;
    public final List<UploadJob> jobs;

    public UploadJobList(LanladexService service) {

        this.service = service;
        jobs = new LinkedList<UploadJob>();
        JobRegistry.init();
        JobRegistry.getInstance().jobList = this;

        service.getApp().getEventManager().register(this, EnumSet.of(EventType.STARTUP_DONE));
    }

    /**
     * Removes the specified upload from the current list if present.
     */
    public final void removeJob(UploadJob job) {
        // The event is posted after the monitor is released, so listeners run without this lock
        // unless the caller already holds it, as addJob does.
        boolean changed = false;
        synchronized (this) {
            for (Iterator<UploadJob> it = jobs.iterator(); it.hasNext(); ) {
                UploadJob j = it.next();
                if (j.equals(job)) {
                    // The job is saved before it leaves the list, so it can still be restored
                    // after removal.
                    j.persist();
                    it.remove();
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            service.getApp().getEventManager().post(EventType.JOB_REMOVED, null);
        }
    }

    /**
     * Announces the list again, so the jobs screen redraws it. Declares the FeedbackException
     * that its first-commit caller shows as a problem.
     */
    public final void refresh() throws FeedbackException {
        service.getApp().getEventManager().post(EventType.JOB_CREATED, null);
    }

    /**
     * Removes all uploads from the list, or only the finished ones if the flag is set.
     */
    public final void removeJobs(boolean aborted) {
        boolean changed = false;
        synchronized (this) {
            for (Iterator<UploadJob> it = jobs.iterator(); it.hasNext(); ) {
                UploadJob job = it.next();
                // With the flag set, unfinished jobs are skipped and only finished ones go. With
                // it cleared, every job is removed. Jobs removed here are not persisted.
                if (aborted && (!aborted || !job.getState().isFinished()))
                    continue;
                it.remove();
                changed = true;
            }

        }
        if (changed) {
            service.getApp().getEventManager().post(EventType.JOB_REMOVED, null);
        }
    }

    /**
     * @return the number of upload jobs owned by the current user
     */
    public final synchronized int countReadyJobs() {
        int count = 0;
        for (UploadJob job : jobs) {
            if (job.isOwner())
                count++;
        }
        return count;
    }


    /**
     * @return the job at the given index among the jobs owned by the current user
     */
    public final synchronized UploadJob getReadyJob(int index) {
        // Filters a copy so the shared list is untouched. The index counts owned jobs only; valid
        // values are 0 to countReadyJobs() - 1.
        List<UploadJob> owned = new LinkedList<UploadJob>(jobs);
        for (Iterator<UploadJob> it = owned.iterator(); it.hasNext(); ) {
            UploadJob job = it.next();
            if (!job.isOwner())
                it.remove();
        }
        // An index outside the owned range throws IndexOutOfBoundsException.
        return owned.get(index);
    }

    public final synchronized boolean hasJob(ItemKey key) {
        for (UploadJob job : jobs) {
            // key must not be null; a job with a null file key simply does not match.
            if (key.equals(job.getFileKey()))
                return true;
        }
        return false;
    }

    /**
     * Resumes all automatic uploads that are still active.
     *
     * @return the resumed uploads
     */
    public final List<UploadJob> takeRunnableJobs() {
        // This local list shadows the field; this.jobs below is the shared list.
        List<UploadJob> jobs = new ArrayList<UploadJob>();
        synchronized (this) {
            for (UploadJob job : this.jobs) {
                if (job.isAutomatic() && job.getState().isActive()) {
                    job.resume();
                    jobs.add(job);
                }
            }
        }
        // Posted even when no job was resumed.
        service.getApp().getEventManager().post(EventType.JOB_PROGRESS, null);
        return jobs;
    }

    /**
     * Finds the upload with the given name in the given session.
     *
     * @param session The session to search in
     * @param name    The name of the upload.
     * @return the matching upload or null if none was found.
     */
    public final UploadJob findJob(TorrentSession session, String name) {
        synchronized (this) {
            for (UploadJob job : jobs) {
                // Both the name and the session key must match the job's folder key; name and
                // session must not be null.
                if (name.equals(job.getName()) && session.getInfoHash().equals(job.getFolder().getInfoHash())) {
                    return job;
                }
            }
        }
        return null;
    }

    @Override
    public final void onFolderItemAdded(KeyPair folderKey, JobList list, Job job) {
        // Only running jobs get upload listeners attached.
        if (job.isRunning()) {
            OwnerElementKey namedKey = new OwnerElementKey(folderKey);
            // attach all uploads for this key as listeners of the running job
            String msg = "notifyJobCreated, namedKey=" + namedKey + ", job=" + job;
            synchronized (this) {
                for (UploadJob uj : jobs) {
                    if (namedKey.equals(uj.getFileKey())) {
                        job.addListener(uj);
                    }
                }
            }
        }
    }

    @Override
    public final void onFolderItemRemoved(KeyPair folderKey, JobList list, Job item) {
    }

    @Override
    public final void onItemAdded(KeyPair key, Job job) {
        if (job.isRunning()) {
            String msg = "notifyJobDisposed, namedKey=" + key + ", job=" + job;
            synchronized (this) {
                for (UploadJob uj : jobs) {
                    // Only OwnerElementKey file keys are rebuilt as a KeyPair of owner and element
                    // and compared with the job's items.
                    if (uj.getFileKey() != null && uj.getFileKey() instanceof OwnerElementKey) {
                        OwnerElementKey namedKey = (OwnerElementKey) uj.getFileKey();
                        KeyPair myKey = new KeyPair(namedKey.getOwner(), namedKey.getElement());
                        if (ArrayUtils.containsElement(job.getItems(), myKey)) {
                            job.removeListener(uj);
                            // A failed job also aborts every upload that was listening to it.
                            if (job.getStatus().getState() == app.jobs.JobStatus.FAILED) {
                                uj.abort();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemRemoved(KeyPair key, Job job) {
    }

    @Override
    public final void onEvent(EventType type, Object data) {
        // Called only for STARTUP_DONE, the one type registered in the constructor.
        DomainApplication.getCache().getRouter().addListener(this);
    }

}
