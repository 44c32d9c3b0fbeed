/*
 * Periodically saves download records to a StateHolder under the name RecentDownloads2. run saves,
 * then schedules itself again 60 seconds later for as long as a sink is set. stop saves once more
 * and clears the sink, which ends that cycle. A save happens only when pending is above zero, and
 * it resets pending to zero.
 */
package app.recent;

import app.access.KeyPair;
import app.layout.StateHolder;
import java.util.Arrays;
import java.util.HashMap;
import pool.TaskExecutor;

public final class RecentDownloadsTask implements Runnable {
    private int pending;
    private StateHolder sink;
    private HashMap<KeyPair, DownloadRecord> entries;

    @Override
    public final synchronized void run() {
        if (this.sink != null) {
            this.persist();
            TaskExecutor.instance.submitAfter(60000L, this);
        }
    }

    private void persist() {
        StateHolder stateHolder = null;
        RecentDownloadList recentDownloadList = null;

        // The snapshot is taken and pending reset under the lock; addChild is called after the
        // lock is released.
        synchronized (this) {
            if (this.pending > 0 && this.sink != null) {
                stateHolder = this.sink;
                DownloadRecord[] downloadRecords = this.entries.values().toArray(new DownloadRecord[this.entries.size()]);
                DownloadRecord[] downloadRecordsToStore = downloadRecords;
                // Only the 300 most recent records are stored.
                if (downloadRecords.length > 300) {
                    // Sorting newest first makes the first 300 the most recent. Example: 350
                    // entries keep 300 and drop the 50 oldest. With 300 or fewer entries the
                    // records stay in map order, unsorted.
                    Arrays.sort(downloadRecords, new RecencyComparator(this));
                    downloadRecordsToStore = new DownloadRecord[300];
                    System.arraycopy(downloadRecords, 0, downloadRecordsToStore, 0, 300);
                }
                recentDownloadList = new RecentDownloadList(downloadRecordsToStore);
                this.pending = 0;
            }
        }

        if (stateHolder != null) {
            stateHolder.addChild("RecentDownloads2", recentDownloadList);
        }
    }

    /**
     * persist runs before the sink is cleared, so pending changes are written one last time.
     */
    public final synchronized void stop() {
        this.persist();
        this.sink = null;
    }
}
