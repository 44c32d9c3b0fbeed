/*
 * Keeps the sync record of one user key: a storage machine, a label, a dirty flag, a list of past
 * sync points ordered by start time, and an optional current point. latestPoint prefers the
 * current point over the list. prune bounds the list to ten entries, first dropping unsuccessful
 * points and then keeping points spread over time through spreadTimestamps, pointsNear and
 * indexNearest. contains, removeAtTimes and successTimestamps all work on the start times of the
 * listed points. Equality and hashing use only the user key, and readFields and writeFields carry
 * every field as keyed entries after the base class fields.
 */
package app.metadata;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.MachineId;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SyncHistory extends BaseMessage implements Cloneable {
    private static final Logger log = LoggerFactory.getLogger(SyncHistory.class);

    private static final int SYNCSTATUS_LIMIT = 10;
    private static final long MILIS_IN_DAY = 86400000L;

    private ElementKey userId;
    private MachineId storage;
    private String label;
    private boolean dirty;
    @Deprecated
    private ArrayList<SyncStatus> points;
    private SyncStatus currentPoint;

    /**
     * The assert requires a key whose type matches CodeSets.codeSetT. The list starts empty, and
     * currentPoint, storage and label stay null.
     */
    public SyncHistory(ElementKey userId) {
        assert userId.matchesAnyType(CodeSets.codeSetT);

        this.dirty = false;
        this.points = new ArrayList<SyncStatus>();
        this.userId = userId;
    }

    // keep at most SYNCSTATUS_LIMIT points, dropping unsuccessful ones first and then thinning out the rest over time.
    @Deprecated public final boolean prune() {
        assert isSorted(this.points);

        int origSize = this.points.size();

        // This pass runs only when the list is over the limit, and it drops every unsuccessful
        // point even if fewer than ten are left.
        if (this.points.size() > SYNCSTATUS_LIMIT) {
            int currSize = this.points.size();

            for (Iterator<SyncStatus> it = this.points.iterator(); it.hasNext();) {
                SyncStatus run = it.next();
                if (!run.isSuccessful()) {
                    it.remove();
                }
            }

            if (currSize > this.points.size()) {
                log.info("Removed " + (currSize - this.points.size()) + " unsuccessful sync points");
            }
        }

        // Example with 25 successful points: the newest is set aside, and nine target times are
        // spread between the oldest start and the new last start. The point nearest each target is
        // kept, and the newest remaining points then top the result up to ten.
        if (this.points.size() > SYNCSTATUS_LIMIT) {
            ArrayList<SyncStatus> toKeep = new ArrayList<SyncStatus>();
            toKeep.add(this.points.remove(this.points.size() - 1)); // always keep the last one

            // This is read after the removal, so it is the start time of the second newest point,
            // which becomes the upper end of the spread.
            long latestTS = this.points.get(this.points.size() - 1).getStartTime();

            // Asks for 9 target times. Several targets can land on the same nearest point, so the
            // set can hold fewer than 9 points.
            HashSet<SyncStatus> keepPoints = pointsNear(spreadTimestamps(this.points.get(0).getStartTime(), latestTS, SYNCSTATUS_LIMIT - toKeep.size()));

            // Taking the chosen points out of the list stops the fill loop below from adding them
            // a second time.
            this.points.removeAll(keepPoints);
            toKeep.addAll(keepPoints);

            // There are always enough points to fill: the list held more than ten, so after
            // removing one point and at most nine chosen ones, at least as many remain as are
            // still needed.
            while (toKeep.size() < SYNCSTATUS_LIMIT) {
                toKeep.add(this.points.remove(this.points.size() - 1)); // add more recent ones if need to
            }

            assert toKeep.size() == SYNCSTATUS_LIMIT;

            // Whatever is still in the list is discarded, and each discarded point is logged
            // first.
            for (SyncStatus point : this.points) {
                log.info("Removing successful sync status " + point);
            }

            // A HashSet has no order, so the result is sorted by start time again to restore the
            // sorted invariant that the final assert checks.
            Collections.sort(toKeep, new TimestampComparator(this));

            this.points = toKeep;
        }

        assert isSorted(this.points);

        // True when either pass removed anything.
        return origSize != this.points.size();
    }

    public final boolean isEmpty() {
        return this.points.isEmpty();
    }

    /** Whether every one of times is the start time of a run here. */
    public final boolean contains(Set<Long> times) {
        // An empty times set gives true. Points that share a start time collapse into one entry in
        // this set.
        Set<Long> starts = new HashSet<Long>();
        for (SyncStatus run : this.points) {
            starts.add(run.getStartTime());
        }
        return starts.containsAll(times);
    }

    /**
     * Removes every point whose start time is in times, not just the first one, and reports
     * whether any were removed. currentPoint is left as it is.
     */
    @Deprecated public final boolean removeAtTimes(Set<Long> times) {
        boolean wasModified = false;

        for (Iterator<SyncStatus> it = this.points.iterator(); it.hasNext();) {
            SyncStatus run = it.next();

            if (times.contains(run.getStartTime())) {
                it.remove();
                wasModified = true;
            }
        }

        return wasModified;
    }

    /**
     * Builds items times running from upperTS back to lowerTS, with each gap 1.8 times the one
     * before, so recent times lie close together and old ones far apart. The raw offsets are 0,
     * one day, 1.8 days and so on, scaled so that the last offset equals upperTS - lowerTS.
     * Example with items 3 and a span of 3.6 days: offsets 0, 86400000 and 155520000 with factor
     * 2.0 give upperTS, upperTS minus two days, and lowerTS. Requires lowerTS <= upperTS.
     */
    @Deprecated private static Long[] spreadTimestamps(long lowerTS, long upperTS, int items) {
        assert lowerTS <= upperTS;

        Long[] result = new Long[items];

        result[0] = 0L;

        long delta = MILIS_IN_DAY;

        for (int i = 1; i < result.length; i++) {
            result[i] = delta;
            delta = (long) (delta * 1.8);
        }

        long difference = upperTS - lowerTS;

        double factor = (double) difference / (result[result.length - 1] - result[0]);

        for (int i = 0; i < result.length; i += 1) {
            result[i] = upperTS - (long) (result[i] * factor);
        }
        // The last slot is set exactly to lowerTS, which removes any rounding left by the double
        // scaling.
        result[result.length - 1] = lowerTS;

        return result;
    }

    /**
     * Maps each target time to the listed point whose start time is nearest. The set drops
     * repeats, so it can be smaller than tsics. Requires a non-empty list, because indexNearest
     * returns -1 when the list is empty.
     */
    @Deprecated private HashSet<SyncStatus> pointsNear(Long[] tsics) {
        HashSet<SyncStatus> syncStatuses = new HashSet<SyncStatus>(tsics.length);
        for (Long tsic : tsics) {
            int match = indexNearest(tsic);
            syncStatuses.add(SyncHistory.this.points.get(match));
        }
        return syncStatuses;
    }

    /**
     * A linear scan for the smallest absolute gap. On a tie the earlier index wins because the
     * comparison is strict.
     */
    @Deprecated private int indexNearest(long target) {
        long smallestDiff = Long.MAX_VALUE;
        int bestAt = -1;
        for (int i = 0; i < points.size(); i++) {
            long run = points.get(i).getStartTime();
            long diff = Math.abs(run - target);
            if (diff < smallestDiff) {
                bestAt = i;
                smallestDiff = diff;
            }
        }
        return bestAt;
    }

    /**
     * currentPoint wins when it is set. Otherwise this returns the last list entry, which is the
     * newest while the list is sorted, or null when the list is empty.
     */
    public final SyncStatus latestPoint() {
        if (currentPoint == null) {
            return points.isEmpty() ? null : points.get(points.size() - 1);
        } else
            return currentPoint;
    }

    /**
     * Start times of successful points only. Points with equal start times appear once.
     */
    @Deprecated public final HashSet<Long> successTimestamps() {
        HashSet<Long> keeping = new HashSet<Long>();
        for (SyncStatus pc : this.points) {
            if (pc.isSuccessful()) {
                keeping.add(pc.getStartTime());
            }
        }
        return keeping;
    }

    /**
     * Hash and equals look only at userId, so two histories for the same user are equal whatever
     * points they hold, and the two methods stay consistent for hash-based collections.
     */
    @Override public final int hashCode() {
        return userId.hashCode();
    }

    @Deprecated private static boolean isSorted(ArrayList<SyncStatus> rawPoints) {
        long latest = Long.MIN_VALUE;
        for (SyncStatus pc : rawPoints) {
            if (pc.getStartTime() >= latest) {
                latest = pc.getStartTime();
            } else {
                return false;
            }
        }
        return true;
    }

    @Override public final boolean equals(Object o) {
        if (!(o instanceof SyncHistory)) {
            return false;
        }
        SyncHistory other = (SyncHistory) o;
        return other.userId.equals(SyncHistory.this.userId); // not comparing data
    }

    @Override public final Object clone() {
        return deepCopy();
    }

    /**
     * The points list becomes a new ArrayList holding the same SyncStatus objects, while
     * currentPoint is copied through its own deepCopy. Object.clone copies the remaining fields.
     */
    public final SyncHistory deepCopy() {
        try {
            SyncHistory cloned = (SyncHistory) super.clone();
            cloned.points = (ArrayList<SyncStatus>) this.points.clone();
            cloned.currentPoint = (this.currentPoint == null ? null : this.currentPoint.deepCopy());

            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public final short getTypeId() {
        return 34;
    }

    @Override public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Histroy for: ").append(userId).append(". on: ").append(storage).append(" - ").append(label).append(" ").append(dirty);
        sb.append("\n");
        if (currentPoint != null) {
            sb.append("current is: ").append(currentPoint);
        } else {
            sb.append("no current, ");
            if (points != null && points.size() > 0) {
                sb.append("lastt one is:").append(points.get(points.size() - 1));
            } else {
                sb.append("and nothing else.");
            }
        }
        return sb.toString();
    }

    /**
     * Leaves every field null or false for readFields to fill, without the key type assert of the
     * other constructor.
     */
    public SyncHistory() { /* serialization */ }

    // reads the keyed fields of this message, unknown keys are handed to the base class
    @Override public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int key = buffer.getInt();
            int position = buffer.position();
            switch (key) {
                case -1443801182:
                    storage = MachineId.read(buffer);
                    break;
                // The list is replaced by the one read. Each entry is read as a complete message
                // carrying its own type, then cast to SyncStatus.
                case -1402931637: {
                    int count = Serializer.readSize(buffer);
                    points = new ArrayList<SyncStatus>(count);
                    for (int j = 0; j < count; j++) {
                        SyncStatus point = (SyncStatus) BaseMessage.readMessage(buffer);
                        points.add(point);
                    }
                    break;
                }
                case -1243303328:
                    dirty = Serializer.readBoolean(buffer);
                    break;
                case -218318990:
                    label = Serializer.readString(buffer);
                    break;
                case 1126940025:
                    currentPoint = (SyncStatus) BaseMessage.readMessage(buffer);
                    break;
                case 1816413262:
                    userId = ElementKey.read(buffer);
                    break;
                default:
                    readUnknownField(buffer, length, key, level);
                    break;
            }
            finishField(buffer, position, length, key);
        }
        return level + 1;
    }

    // writes the keyed fields of this message, null fields are left out
    @Override public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // Starts at zero because points, currentPoint, storage, label and userId are all optional.
        // Only dirty is always written.
        byte fieldCount = 0;
        int countPosition = beginFields(buffer);
        if (points != null) {
            int start = beginField(buffer, -1402931637);
            int remaining = points.size();
            Serializer.writeSize(remaining, buffer);
            for (SyncStatus point : points) {
                // Each point is written as a complete message by toBytes, and readFields reads it
                // back with BaseMessage.readMessage.
                point.toBytes(buffer);
                remaining--;
            }
            assert remaining == 0;
            endField(buffer, start);
            // Assigned rather than incremented, which gives the same result because nothing has
            // been counted before points.
            fieldCount = 1;
        }
        if (currentPoint != null) {
            fieldCount++;
            int start = beginField(buffer, 1126940025);
            currentPoint.toBytes(buffer);
            endField(buffer, start);
        }
        if (storage != null) {
            fieldCount++;
            int start = beginField(buffer, -1443801182);
            storage.write(buffer);
            endField(buffer, start);
        }
        if (label != null) {
            fieldCount++;
            int start = beginField(buffer, -218318990);
            Serializer.writeString(label, buffer);
            endField(buffer, start);
        }
        fieldCount++;
        int dirtyStart = beginField(buffer, -1243303328);
        Serializer.writeBoolean(dirty, buffer);
        endField(buffer, dirtyStart);
        if (userId != null) {
            fieldCount++;
            int start = beginField(buffer, 1816413262);
            userId.write(buffer);
            endField(buffer, start);
        }
        endFields(buffer, fieldCount, countPosition, level);
        return level + 1;
    }
}
