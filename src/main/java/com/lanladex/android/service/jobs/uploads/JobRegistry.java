package com.lanladex.android.service.jobs.uploads;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's current jobs for a screen that asks before the service is bound to it (the dashboard
 * opened from the uploads notification): the upload jobs that the jobs screen lists, read from the
 * list the service's upload manager made last.
 */
public final class JobRegistry {

    private static JobRegistry instance;

    /** Set by each new UploadJobList; null until the service has made one. */
    UploadJobList jobList;

    public static synchronized void init() {
        if (instance == null) {
            instance = new JobRegistry();
        }
    }

    public static synchronized JobRegistry getInstance() {
        return instance;
    }

    /** @return the current user's upload jobs, finished or not, as the jobs screen lists them */
    public List<UploadJob> getJobs() {
        List<UploadJob> jobs = new ArrayList<UploadJob>();
        UploadJobList list = jobList;
        if (list != null) {
            synchronized (list) {
                for (int i = 0, n = list.countReadyJobs(); i < n; i++) {
                    jobs.add(list.getReadyJob(i));
                }
            }
        }
        return jobs;
    }
}
