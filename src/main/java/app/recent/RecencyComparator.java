/*
 * Orders download records newest first.
 */
package app.recent;

import java.util.Comparator;

final class RecencyComparator implements Comparator {

    public final int compare(Object obj1, Object obj2) {
        DownloadRecord record1 = (DownloadRecord) obj1;
        DownloadRecord record2 = (DownloadRecord) obj2;

        // The sign of record2 minus record1 is returned, so a larger timestamp sorts earlier.
        // Example: timestamps 5 and 9 give 4, so the result is 1 and the 9 comes first. owner is
        // only stored.
        long temp = record2.getTimestamp() - record1.getTimestamp();
        return temp > 0L ? 1 : ((temp == 0L) ? 0 : -1);
    }

    RecencyComparator(RecentDownloadsTask recentDownloadsTask) {
        this.owner = recentDownloadsTask;
    }

    final RecentDownloadsTask owner;
}
