/*
 * Tracks one sync run built from StatusUpdate reports: file, byte, skipped and error counts, a
 * failure count, a capped list of short messages, a result code, and start, end and last-progress
 * times. The constructor takes a START update, optionally carries some counts over from an earlier
 * point, and sets the start time. applyUpdate then folds in later updates, adding to or replacing
 * the counts, until an OK, FAILED or CANCELED phase sets the end time. isSuccessful, which
 * SyncHistory.prune relies on, needs both failures and errors to be zero, and readFields and
 * writeFields carry the fields as keyed entries.
 */
package app.metadata;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class SyncStatus extends BaseMessage implements Cloneable {
    /**
     * tailMessages keeps at most this many messages, always the newest.
     */
    private static final int STATUS_MESSAGE_KEPT = 50;
    /**
     * tailMessages cuts messages longer than this to this many characters and appends "...".
     */
    private static final int STATUS_MESSAGE_LENGTH = 100;

    @Deprecated
    private long startTime;
    @Deprecated
    private long endTime;
    /**
     * Zero means no failure and -1 means canceled. Other values come from the update's raw count,
     * and a FAILED phase forces at least 1.
     */
    @Deprecated
    private int failures;
    private int skippedCount;
    private int errorCount;
    private ArrayList<String> messages;
    // files
    private int filesSynced;
    private long bytesSynced;
    /**
     * Time of the most recently applied update. It becomes endTime when a final phase arrives.
     */
    private long lastProgressTime;
    private ResultCode s3Status;

    /**
     * Starts a fresh point with no counts carried over from an earlier one.
     */
    public SyncStatus(StatusUpdate update, long progressTime) {
        this(null, update, progressTime);
    }

    /**
     * Only failures, filesSynced and bytesSynced are carried over; skipped, error counts and
     * messages come from the update alone. Example: the earlier point has 10 files and the
     * incremental update reports 3, so the new point starts with 13.
     */
    public SyncStatus(SyncStatus earlier, StatusUpdate status, long progressTime) {
        assert status.getPhase() == JobState.START;

        // if it's incremental, the earlier counts are carried over
        if (earlier != null && status.isIncremental()) {
            this.failures = earlier.failures;
            this.filesSynced = earlier.filesSynced;
            this.bytesSynced = earlier.bytesSynced;
        }

        applyUpdate(status, progressTime);
        // applyUpdate stored progressTime as lastProgressTime, so the start time equals
        // progressTime, and the assert requires it to be non-zero.
        this.startTime = this.lastProgressTime;

        assert this.startTime != 0;
    }

    /* Applies a status update to this sync point */
    public final synchronized SyncStatus applyUpdate(StatusUpdate update, long progressTime) {
        // Synchronized so that concurrent updates to one point don't interleave their count
        // changes. Must not be called on a point that already has an end time.
        assert !hasEndTime();

        // an incremental update adds to the counts, otherwise it replaces them.
        if (update.isIncremental()) {
            // Example: with 5 files held, an incremental update of 2 gives 7, while a
            // non-incremental update gives 2.
            this.filesSynced += update.getFileCount();
            this.bytesSynced += update.getBytesCount();
            this.skippedCount += update.getSkippedCount();
            this.errorCount += update.getErrorCount();

            // A null list, as left by a non-incremental update without messages, becomes an empty
            // list before anything is appended.
            if (this.messages == null) {
                this.messages = new ArrayList<String>();
            }

            if (update.getMessages() != null) {
                this.messages.addAll(update.getMessages());
                // The combined list is trimmed back to the newest 50, and each entry is shortened,
                // so the list never grows past the cap.
                this.messages = tailMessages(this.messages);
            }
        } else {
            this.filesSynced = update.getFileCount();
            this.bytesSynced = update.getBytesCount();
            this.skippedCount = update.getSkippedCount();
            this.errorCount = update.getErrorCount();

            // A null message list in the update clears the messages here instead of keeping the
            // old ones.
            this.messages = update.getMessages() == null ? null : tailMessages(update.getMessages());
        }

        // The retry flag, not incremental, decides whether the raw count adds to failures or
        // replaces them.
        if (update.isRetry()) {
            this.failures += update.getRawCount();
        } else {
            this.failures = update.getRawCount();
        }

        // The result code is always replaced, so a null code in the update clears it.
        this.s3Status = update.getS3Status();

        this.lastProgressTime = progressTime;
        // A null phase leaves the point open and only records progress.
        if (update.getPhase() != null) {
            switch (update.getPhase()) {
                case START:
                case IN_PROGRESS:
                    break;
                case OK:
                    endTime = this.lastProgressTime;
                    break;
                case FAILED:
                    // A FAILED phase with no failures counted still counts one, so isSuccessful
                    // becomes false.
                    if (this.failures == 0) {
                        this.failures++;
                    }
                    endTime = this.lastProgressTime;
                    break;
                case CANCELED:
                    // -1 marks a canceled run, which also keeps isSuccessful false.
                    this.failures = -1;
                    endTime = this.lastProgressTime;
                    break;
                default:
                    // Any other JobState value throws an Error instead of being ignored.
                    throw new Error("Unexpected " + update.getPhase());
            }
        }

        return this;
    }

    @Deprecated public final boolean hasEndTime() {
        // An end time of zero means the run is still open, which relies on progress times being
        // non-zero.
        return this.endTime != 0;
    }

    public final boolean isSuccessful() {
        // A canceled run (-1), a failed run, or any error count makes this false.
        return this.failures == 0 && this.errorCount == 0;
    }

    @Deprecated public final long getStartTime() {
        return this.startTime;
    }

    private static ArrayList<String> tailMessages(List<String> msgs) {
        // Example: 60 messages give start 10, so indices 10 to 59 are kept. A 150-character
        // message becomes its first 100 characters plus "...", and a null becomes an empty string.
        int size = msgs.size(), start = Math.max(0, size - SyncStatus.STATUS_MESSAGE_KEPT);

        ArrayList<String> result = new ArrayList<String>(size - start);

        for (int i = start; i < size; i++) {
            String msg = msgs.get(i);
            if (msg == null) {
                msg = "";
            } else if (msg.length() > SyncStatus.STATUS_MESSAGE_LENGTH) {
                msg = msg.substring(0, SyncStatus.STATUS_MESSAGE_LENGTH) + "...";
            }
            result.add(msg);
        }

        return result;
    }

    public final SyncStatus deepCopy() {
        try {
            SyncStatus cloned = (SyncStatus) super.clone();
            // tailMessages builds a new list, so the copy never shares messages with this point.
            // It also applies both caps and turns nulls into empty strings.
            cloned.messages = this.messages == null ? null : tailMessages(this.messages);
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public final short getTypeId() {
        return 30;
    }

    @Override public final Object clone() {
        return deepCopy();
    }

    @Override public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("SyncStatus, start: ").append(Formats.formatRelativeDate(startTime));
        sb.append(", end: ").append(Formats.formatRelativeDate(endTime));
        sb.append(", files: ").append(filesSynced);
        sb.append(", s3stat: ").append(s3Status).append(" ,last prog ").append(Formats.formatRelativeDate(lastProgressTime));

        return sb.toString();
    }

    /**
     * Leaves every count and time at zero, and messages and s3Status null, for readFields to fill.
     */
    public SyncStatus() { /* serialization */ }

    // reads the keyed fields of this message, unknown keys are handed to the base class
    @Override public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int key = buffer.getInt();
            int position = buffer.position();
            switch (key) {
                case -1274506085:
                    filesSynced = Serializer.readInt(buffer);
                    break;
                case -934078237:
                    bytesSynced = Serializer.readLong(buffer);
                    break;
                case -843533310:
                    skippedCount = Serializer.readInt(buffer);
                    break;
                case -520747735:
                    failures = Serializer.readInt(buffer);
                    break;
                case -332099822:
                    endTime = Serializer.readLong(buffer);
                    break;
                case 142857321:
                    errorCount = Serializer.readInt(buffer);
                    break;
                case 1277920432: {
                    int count = Serializer.readSize(buffer);
                    messages = new ArrayList<String>(count);
                    for (int j = 0; j < count; j++) {
                        String msg = Serializer.readString(buffer);
                        messages.add(msg);
                    }
                    break;
                }
                case 1493129994:
                    s3Status = ResultCode.read(buffer);
                    break;
                case 1573438179:
                    lastProgressTime = Serializer.readLong(buffer);
                    break;
                case 2002218860:
                    startTime = Serializer.readLong(buffer);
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
        int countPosition = beginFields(buffer);
        int bytesStart = beginField(buffer, -934078237);
        Serializer.writeLong(bytesSynced, buffer);
        endField(buffer, bytesStart);
        int failuresStart = beginField(buffer, -520747735);
        Serializer.writeInt(failures, buffer);
        endField(buffer, failuresStart);
        int filesStart = beginField(buffer, -1274506085);
        Serializer.writeInt(filesSynced, buffer);
        endField(buffer, filesStart);
        int endStart = beginField(buffer, -332099822);
        Serializer.writeLong(endTime, buffer);
        endField(buffer, endStart);
        int progressStart = beginField(buffer, 1573438179);
        Serializer.writeLong(lastProgressTime, buffer);
        endField(buffer, progressStart);
        // The six fields up to here are always written. messages makes it seven, and errors,
        // skipped and a non-null s3Status each add one, for 8 to 10 fields in all.
        byte fieldCount = 6;
        int startTimeStart = beginField(buffer, 2002218860);
        Serializer.writeLong(startTime, buffer);
        endField(buffer, startTimeStart);
        if (messages != null) {
            int start = beginField(buffer, 1277920432);
            int remaining = messages.size();
            Serializer.writeSize(remaining, buffer);
            for (String msg : messages) {
                Serializer.writeString(msg, buffer);
                remaining--;
            }
            assert remaining == 0;
            endField(buffer, start);
            fieldCount = 7;
        }
        fieldCount++;
        int errorStart = beginField(buffer, 142857321);
        Serializer.writeInt(errorCount, buffer);
        endField(buffer, errorStart);
        fieldCount++;
        int skippedStart = beginField(buffer, -843533310);
        Serializer.writeInt(skippedCount, buffer);
        endField(buffer, skippedStart);
        if (s3Status != null) {
            fieldCount++;
            int start = beginField(buffer, 1493129994);
            s3Status.writeTo(buffer);
            endField(buffer, start);
        }
        endFields(buffer, fieldCount, countPosition, level);
        return level + 1;
    }
}
