/*
 * Holds one job progress report: file, skipped, error and byte counts, a raw failure count,
 * incremental and retry flags, a phase, a result code and a capped list of messages. An object is
 * built either from a phase, which sets zeroed counts, an empty message list and an OK result
 * code, or empty so that readFields can fill it by key from a ByteBuffer. writeFields writes the
 * same keyed fields after the base class fields and fills in the field count at the end.
 * SyncStatus.applyUpdate reads these getters to add to or replace its own counts.
 */
package app.metadata;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class StatusUpdate extends BaseMessage implements Cloneable {
    /**
     * Cap on the message list. addMessage drops the oldest entries so that at most 50 remain after
     * an add. Lists read by readFields are not held to this cap.
     */
    private static final int STATUS_MESSAGE_KEPT = 50;

    private long startedAt = 0L;
    private long finishedAt = 0L;
    /** job phase */
    @Deprecated
    private JobState phase;
    /** list of messages describing the progress for this job */
    private ArrayList<String> messages;
    /** flag if the counts are added to the earlier ones or replace them */
    private boolean incremental;
    /** if set, the raw count is added to the earlier failures instead of replacing them */
    @Deprecated
    private boolean retry;
    /** count of files */
    private int fileCount;
    /** count of skipped files */
    private int skippedCount;
    /** count of files with errors */
    private int errorCount;
    /** count of bytes */
    private long bytesCount;
    /** result code of the s3 sync */
    private ResultCode s3Status;

    /**
     * count taken as the failures of a sync point.
     */
    @Deprecated
    private int rawCount;

    /**
     * Leaves messages, phase and s3Status null and every count zero, so readFields can fill them
     * in. writeFields then leaves out whichever of the three stays null.
     */
    public StatusUpdate() { }

    /**
     * Passes an empty array rather than null, so the private constructor still builds an empty
     * message list.
     */
    public StatusUpdate(JobState phase) {
        this(phase, new String[0]);
    }

    /**
     * Every field set here gets its default value except messages and s3Status. s3Status starts as
     * OK, so writeFields always writes it for objects built this way.
     */
    private StatusUpdate(JobState phase, String... initialMessages) {
        this.phase = phase;
        this.incremental = false;
        this.retry = false;
        this.fileCount = 0;
        this.bytesCount = 0;
        this.messages = new ArrayList<String>();
        this.skippedCount = 0;
        this.errorCount = 0;

        // A null array is skipped, and addMessage drops any null entries inside it.
        if (initialMessages != null) {
            for (final String message : initialMessages) {
                addMessage(message);
            }
        }

        this.s3Status = ResultCode.OK;
    }

    /**
     * keep only the last 50 messages
     * @param message to use
     */
    private void addMessage(String message) {
        if (message != null) {
            // Removes from the front until there is room. With 50 held, adding a 51st first drops
            // the oldest, so the size stays at 50.
            while (this.messages.size() >= STATUS_MESSAGE_KEPT) {
                this.messages.remove(0);
            }
            this.messages.add(message);
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this update. It is
     * null on an object from the no-argument constructor until readFields finds the messages key.
     */
    public final ArrayList<String> getMessages() {
        return messages;
    }

    @Deprecated
    public final JobState getPhase() {
        return phase;
    }

    public final ResultCode getS3Status() {
        return s3Status;
    }

    public final boolean isIncremental() {
        return incremental;
    }

    public final int getRawCount() {
        return rawCount;
    }

    public final int getFileCount() {
        return fileCount;
    }

    public final long getBytesCount() {
        return bytesCount;
    }

    @Deprecated
    public final boolean isRetry() {
        return retry;
    }

    public final int getSkippedCount() {
        return skippedCount;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    @Override
    public final short getTypeId() {
        return 33;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * Object.clone copies every field, and then messages gets a new ArrayList, so adding to or
     * removing from one list does not affect the other. The strings themselves are shared.
     */
    private StatusUpdate copy() {
        try {
            StatusUpdate cloned = (StatusUpdate) super.clone();
            cloned.messages = (ArrayList<String>) this.messages.clone();
            return cloned;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for a class that is not Cloneable. It is wrapped in an
            // unchecked exception so clone needs no throws clause.
            throw new BaseRuntimeException(e);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("StatusUpdate[inc: ").append(incremental);
        sb.append(",sat: ").append(s3Status);
        sb.append("]");

        return sb.toString();
    }

    // reads the keyed fields of this message, unknown keys are handed to the base class
    @Override
    public final int readFields(ByteBuffer buffer) {
        // Base class fields come first in the buffer. The level they return is passed to
        // readUnknownField and returned plus one, so each subclass layer reports one level deeper.
        int level = super.readFields(buffer);
        // The field count is a single byte, matching the byte fieldCount that writeFields passes
        // to endFields.
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int key = buffer.getInt();
            // The value starts at this position. finishField gets it together with the declared
            // length for every field, whether or not the key was matched.
            int position = buffer.position();
            switch (key) {
                case -2063295503:
                    retry = Serializer.readBoolean(buffer);
                    break;
                case -892481550:
                    phase = JobState.read(buffer);
                    break;
                case -843533310:
                    skippedCount = Serializer.readInt(buffer);
                    break;
                case -577311387:
                    bytesCount = Serializer.readLong(buffer);
                    break;
                // The message list is replaced rather than added to, and is kept as read, with no
                // 50-entry cap.
                case 107332: {
                    int count = Serializer.readSize(buffer);
                    messages = new ArrayList<String>(count);
                    for (int j = 0; j < count; j++) {
                        String message = Serializer.readString(buffer);
                        messages.add(message);
                    }
                    break;
                }
                case 97434231:
                    fileCount = Serializer.readInt(buffer);
                    break;
                case 142857321:
                    errorCount = Serializer.readInt(buffer);
                    break;
                case 675938345:
                    rawCount = Serializer.readInt(buffer);
                    break;
                case 1085372378:
                    incremental = Serializer.readBoolean(buffer);
                    break;
                case 1493129994:
                    s3Status = ResultCode.read(buffer);
                    break;
                default:
                    // Keys not matched here go to the base class along with their length and the
                    // level.
                    readUnknownField(buffer, length, key, level);
                    break;
            }
            finishField(buffer, position, length, key);
        }
        return level + 1;
    }

    // writes the keyed fields of this message, null fields are left out
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // Reserves the place for the field count, which is known only after the optional fields
        // are written. endFields gets this position so it can fill the count in.
        int countPosition = beginFields(buffer);
        int rawStart = beginField(buffer, 675938345);
        Serializer.writeInt(rawCount, buffer);
        endField(buffer, rawStart);
        int retryStart = beginField(buffer, -2063295503);
        Serializer.writeBoolean(retry, buffer);
        endField(buffer, retryStart);
        int filesStart = beginField(buffer, 97434231);
        Serializer.writeInt(fileCount, buffer);
        endField(buffer, filesStart);
        // The four fields written so far are always present, so the count starts at 4. It becomes
        // 5 only when messages is written.
        byte fieldCount = 4;
        int incrementalStart = beginField(buffer, 1085372378);
        Serializer.writeBoolean(incremental, buffer);
        endField(buffer, incrementalStart);
        if (messages != null) {
            int start = beginField(buffer, 107332);
            int remaining = messages.size();
            Serializer.writeSize(remaining, buffer);
            for (String message : messages) {
                Serializer.writeString(message, buffer);
                remaining--;
            }
            assert remaining == 0;
            endField(buffer, start);
            fieldCount = 5;
        }
        // Each field written without a condition adds one from here on, and phase and s3Status add
        // one only when non-null. For example, with messages present and phase null, the count is
        // 5 plus errors, skipped, s3Status and bytes, which gives 9.
        fieldCount++;
        int errorStart = beginField(buffer, 142857321);
        Serializer.writeInt(errorCount, buffer);
        endField(buffer, errorStart);
        fieldCount++;
        int skippedStart = beginField(buffer, -843533310);
        Serializer.writeInt(skippedCount, buffer);
        endField(buffer, skippedStart);
        if (phase != null) {
            fieldCount++;
            int start = beginField(buffer, -892481550);
            phase.writeTo(buffer);
            endField(buffer, start);
        }
        if (s3Status != null) {
            fieldCount++;
            int start = beginField(buffer, 1493129994);
            s3Status.writeTo(buffer);
            endField(buffer, start);
        }
        fieldCount++;
        int bytesStart = beginField(buffer, -577311387);
        Serializer.writeLong(bytesCount, buffer);
        endField(buffer, bytesStart);
        endFields(buffer, fieldCount, countPosition, level);
        return level + 1;
    }
}
