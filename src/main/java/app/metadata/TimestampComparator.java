/*
 * Orders SyncStatus objects by ascending start time. SyncHistory.prune uses it to sort the points
 * it keeps.
 */
package app.metadata;

import java.util.Comparator;

final class TimestampComparator implements Comparator {
    final SyncHistory syncInfo;

    TimestampComparator(SyncHistory syncInfo) {
        this.syncInfo = syncInfo;
    }

    /**
     * Casts both arguments, so any object other than a SyncStatus throws ClassCastException.
     */
    @Override public final int compare(Object o1, Object o2) {
        SyncStatus a = (SyncStatus) o1;
        SyncStatus b = (SyncStatus) o2;
        Long ad = new Long(a.getStartTime());
        Long bd = new Long(b.getStartTime());
        return ad.compareTo(bd);
    }
}
