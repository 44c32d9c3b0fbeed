/*
 * Holds cache and buffer limits as a serializable settings message, with readFields and
 * writeFields converting it to and from a ByteBuffer field by field. Two getters derive the
 * enabled flags lazily through applyDefaults the first time they are asked. The defaultsApplied
 * marker is itself serialized, so a stored message keeps its derived flags. The clamp and reset
 * methods overwrite sizes with fixed values.
 */
package settings;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/**
 * Serialized settings message. Each field carries an int header id that readFields matches by the
 * same value, so an id must not change or be reused for another field.
 */
public final class CacheSettings extends BaseMessage {

    private boolean migrated;

    private int bufferSize = 10 * 1024;
    private int maxBufferSize = 100 * 1024;
    private int syncIntervalSecs;
    /**
     * Becomes true the first time applyDefaults runs, or is read back as stored; while it is
     * false, the two enabled flags are recomputed on first access.
     */
    private boolean defaultsApplied = false;
    private boolean diskCacheEnabled = false;
    private int minBufferSize = 100 * 1024;
    private boolean cacheEnabled = false;
    private int maxCacheSize = 600 * 1024;
    private int maxOpenFiles = 450;
    private double cacheRatioLow = 0.02D;
    private double cacheRatioHigh = 0.03D;
    private String cacheDirName = null;
    private int cacheLevel = -1;
    private int maxFileCount = 50;

    /**
     * Sets both cacheEnabled and diskCacheEnabled to true exactly when maxCacheSize or
     * minBufferSize differs from its initial value, overwriting whatever was set or read. For
     * example, after clampMaxCacheSize maxCacheSize is 204800, not 614400, so both become true.
     */
    private void applyDefaults() {
        if (!this.defaultsApplied) {
            this.defaultsApplied = true;
            this.cacheEnabled = this.diskCacheEnabled = (this.maxCacheSize != 600 * 1024)
                    | (this.minBufferSize != 100 * 1024);
        }
    }

    public final boolean isCacheEnabled() {
        this.applyDefaults();
        return this.cacheEnabled;
    }

    public final void setCacheEnabled(final boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public final int getMaxCacheSize() {
        return this.maxCacheSize;
    }

    /**
     * Math.max of two constants always yields 204800, so maxCacheSize becomes 204800 whatever its
     * prior value. maxBufferSize is then pulled down to 204800 if larger, or raised to 102400 if
     * below that.
     */
    public final void clampMaxCacheSize() {
        this.maxCacheSize = Math.max(200 * 1024, 10 * 1024);
        // Example: a maxBufferSize of 300000 becomes 204800, 50000 becomes 102400, and the default
        // 102400 stays.
        if (this.maxCacheSize < this.maxBufferSize) {
            this.maxBufferSize = this.maxCacheSize;
        } else if (this.maxBufferSize < 100 * 1024) {
            this.maxBufferSize = Math.min(this.maxCacheSize,
                    100 * 1024);
        }
    }

    public final boolean isDiskCacheEnabled() {
        this.applyDefaults();
        return this.diskCacheEnabled;
    }

    public final void setDiskCacheEnabled(final boolean diskCacheEnabled) {
        this.diskCacheEnabled = diskCacheEnabled;
    }

    public final int getMinBufferSize() {
        return this.minBufferSize;
    }

    public final void resetMinBufferSize() {

        // Always yields 102400, the same as the initial value.
        this.minBufferSize = Math.max(100 * 1024, 10 * 1024);
    }

    public final boolean isMigrated() {
        return this.migrated;
    }

    public final void markMigrated() {
        this.migrated = true;
    }

    @Override
    public final short getTypeId() {
        // Type id of this message; RuleListSettings and StorageSettings return 2506 and 2508.
        return 2504;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        // The parent's fields come first, then one count byte and that many entries of field type,
        // int header id and value.
        int size = super.readFields(buffer);
        // The count is a signed byte, so at most 127 fields can be read; a negative count runs no
        // iterations.
        final byte numberOfFields = buffer.get();
        for (int i = 0; i < numberOfFields; i++) {
            final int type = Serializer.readFieldType(buffer);
            final int header = buffer.getInt();
            // The position just after the header is kept so that readExtraField is called with it
            // for every field, known or not.
            final int pos = buffer.position();
            // each field is identified by its header id
            switch (header) {
            case -1969290889:
                this.cacheRatioHigh = Serializer.readDouble(buffer);
                break;
            case -1445116929:
                this.maxOpenFiles = Serializer.readInt(buffer);
                break;
            case -1205322100:
                this.cacheLevel = Serializer.readInt(buffer);
                break;
            case -536702908:
                this.diskCacheEnabled = Serializer.readBoolean(buffer);
                break;
            case -332628511:
                this.maxFileCount = Serializer.readInt(buffer);
                break;
            case -254436934:
                this.cacheRatioLow = Serializer.readDouble(buffer);
                break;
            case -180244880:
                this.syncIntervalSecs = Serializer.readInt(buffer);
                break;
            case 283602630:
                this.maxCacheSize = Serializer.readInt(buffer);
                break;
            case 567925338:
                this.migrated = Serializer.readBoolean(buffer);
                break;
            case 772587904:
                this.defaultsApplied = Serializer.readBoolean(buffer);
                break;
            case 880263986:
                this.bufferSize = Serializer.readInt(buffer);
                break;
            case 1173978211:
                this.cacheEnabled = Serializer.readBoolean(buffer);
                break;
            case 1499289593:
                this.maxBufferSize = Serializer.readInt(buffer);
                break;
            case 1715418633:
                this.cacheDirName = Serializer.readString(buffer);
                break;
            case 1848673797:
                this.minBufferSize = Serializer.readInt(buffer);
                break;

            // Unknown header ids are handed to addExtraField rather than rejected.
            default:
                addExtraField(buffer, type, header, size);
            }
            readExtraField(buffer, pos, type, header);
        }
        return size + 1;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        // Fields are written in a different order from the switch in readFields; that does no harm
        // because reading dispatches on the header id, not on position.
        int size = super.writeFields(buffer);
        final int lengthPos = writeLengthPlaceholder(buffer);
        // fieldCount must be incremented once for each field actually written, because it is
        // passed to writeFieldGroup as the group's field count.
        byte fieldCount = 0;
        int fieldStart;
        fieldCount += 1;
        // Each field uses the same steps: a header placeholder with its id, the value, then
        // patchLength with the start that writeHeaderPlaceholder returned.
        fieldStart = writeHeaderPlaceholder(buffer, 1499289593);
        Serializer.writeInt(this.maxBufferSize, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 880263986);
        Serializer.writeInt(this.bufferSize, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -332628511);
        Serializer.writeInt(this.maxFileCount, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 567925338);
        Serializer.writeBoolean(this.migrated, buffer);
        patchLength(buffer, fieldStart);
        // cacheDirName is the only field skipped when unset; reading a message without it leaves
        // the field null.
        if (this.cacheDirName != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, 1715418633);
            Serializer.writeString(this.cacheDirName, buffer);
            patchLength(buffer, fieldStart);
        }
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -1205322100);
        Serializer.writeInt(this.cacheLevel, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 283602630);
        Serializer.writeInt(this.maxCacheSize, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 1173978211);
        Serializer.writeBoolean(this.cacheEnabled, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 1848673797);
        Serializer.writeInt(this.minBufferSize, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -536702908);
        Serializer.writeBoolean(this.diskCacheEnabled, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -254436934);
        Serializer.writeDouble(this.cacheRatioLow, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -1969290889);
        Serializer.writeDouble(this.cacheRatioHigh, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -1445116929);
        Serializer.writeInt(this.maxOpenFiles, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -180244880);
        Serializer.writeInt(this.syncIntervalSecs, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 772587904);
        Serializer.writeBoolean(this.defaultsApplied, buffer);
        patchLength(buffer, fieldStart);
        writeFieldGroup(buffer, fieldCount, lengthPos, size);
        return size + 1;
    }
}
