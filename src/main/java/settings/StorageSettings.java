/*
 * Holds storage paths, key pairs and on/off flags as a serializable settings message. Path strings
 * and the key-pair array are written only when non-null, while all five booleans are always
 * written, so a stored message restores their values over the initializers. DataDirectory reads
 * path, tempPath and uploadPath to place its folders, and clears tempPath once it has used it.
 */
package settings;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import flags.Flags;

import java.io.File;
import java.nio.ByteBuffer;

public final class StorageSettings extends BaseMessage {

    private KeyPair[] entries;
    private String path;
    private String tempPath;
    private String uploadPath;
    private String exportPath;
    private String downloadPath;
    private String backupPath;
    /**
     * enabled, verifyOnRead and autoCleanup start true; when a stored message lacks their field,
     * reading leaves that initial value.
     */
    private boolean enabled = true;
    private boolean compressed;
    private boolean encrypted;
    private boolean verifyOnRead = true;
    private boolean autoCleanup = true;

    public final String getPath() {
        return this.path;
    }

    /**
     * Ensures the stored path ends in a separator: "/srv/data/" is kept, while "/srv/data" becomes
     * "/srv/data" plus File.separator. A null argument throws NullPointerException from endsWith.
     */
    public final void setPath(final String path) {
        this.path = (path.endsWith("/") || path.endsWith("\\")) ? path
                : path + File.separator;
    }

    /**
     * Returns 2 GiB when Flags.slowMode is set, else 10 GiB. The long literal matters because 2 *
     * 1024 * 1024 * 1024 = 2147483648 exceeds Integer.MAX_VALUE and would overflow as an int.
     */
    public static long getMaxSize() {
        return Flags.slowMode ? 2L * 1024 * 1024 * 1024
                : 10L * 1024 * 1024 * 1024;
    }

    /**
     * Read by DataDirectory.resolveTempDir as the temp folder when the platform has no temppath
     * setting.
     */
    public final String getUploadPath() {
        return this.uploadPath;
    }

    /**
     * @param enabled True to enable, false to disable.
     * @return True if the state was changed.
     */
    public final boolean setEnabled(final boolean enabled) {
        if (this.enabled == enabled) {
            return false;
        }
        this.enabled = enabled;
        return true;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Whether the next session deletes the meta caches before it opens them; stored as
     * autoCleanup.
     */
    public final boolean isClearMeta() {
        return this.autoCleanup;
    }

    public final void setClearMeta(final boolean clearMeta) {
        this.autoCleanup = clearMeta;
    }

    /**
     * Used by DataDirectory.init as an alternate folder when the default data folder does not
     * exist yet.
     */
    public final String getTempPath() {
        return tempPath;
    }

    /**
     * Setting tempPath to null also drops it from the next write, since null paths are not
     * written.
     */
    public final void clearTempPath() {
        tempPath = null;
    }

    @Override
    public final short getTypeId() {
        return 2508;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int size = super.readFields(buffer);
        final byte numberOfFields = buffer.get();
        for (int i = 0; i < numberOfFields; i++) {
            final int type = Serializer.readFieldType(buffer);
            final int header = buffer.getInt();
            final int pos = buffer.position();
            switch (header) {
            case -1996120045:
                this.backupPath = Serializer.readString(buffer);
                break;
            case -1691402850:
                this.enabled = Serializer.readBoolean(buffer);
                break;
            case -1576866697:
                this.exportPath = Serializer.readString(buffer);
                break;
            case -1428142055:
                this.uploadPath = Serializer.readString(buffer);
                break;
            case -1249292113:
                this.tempPath = Serializer.readString(buffer);
                break;
            case -55417184:
                // The key-pair array is rebuilt from its stored length, with each element read by
                // KeyPair.read in order.
                final int entriesLength = Serializer.readArrayLength(buffer);
                this.entries = new KeyPair[entriesLength];
                for (int j = 0; j < entriesLength; j++) {
                    KeyPair o = KeyPair.read(buffer);
                    this.entries[j] = o;
                }
                break;
            case 328497745:
                this.downloadPath = Serializer.readString(buffer);
                break;
            case 724928836:
                this.compressed = Serializer.readBoolean(buffer);
                break;
            case 1460205584:
                this.verifyOnRead = Serializer.readBoolean(buffer);
                break;
            case 1773610269:
                this.autoCleanup = Serializer.readBoolean(buffer);
                break;
            case 1788928751:
                this.path = Serializer.readString(buffer);
                break;
            case 1936980481:
                this.encrypted = Serializer.readBoolean(buffer);
                break;

            // Unrecognized header ids are passed to addExtraField; readExtraField then runs for
            // every field with the position after its header.
            default:
                addExtraField(buffer, type, header, size);
            }
            readExtraField(buffer, pos, type, header);
        }
        return size + 1;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        // Write order differs from the switch in readFields, which works because fields are
        // matched by header id.
        int size = super.writeFields(buffer);
        final int lengthPos = writeLengthPlaceholder(buffer);
        byte fieldCount = 0;
        int fieldStart;
        // path holds what setPath produced, so it ends with a separator unless it was read from a
        // message.
        if (this.path != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, 1788928751);
            Serializer.writeString(this.path, buffer);
            patchLength(buffer, fieldStart);
        }
        // A null entries array writes nothing; an empty one writes a zero length and reads back as
        // an empty array.
        if (this.entries != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -55417184);
            Serializer.writeArrayLength(this.entries.length, buffer);
            for (KeyPair o : this.entries) {
                o.write(buffer);
            }
            patchLength(buffer, fieldStart);
        }
        if (this.downloadPath != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, 328497745);
            Serializer.writeString(this.downloadPath, buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.backupPath != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -1996120045);
            Serializer.writeString(this.backupPath, buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.exportPath != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -1576866697);
            Serializer.writeString(this.exportPath, buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.tempPath != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -1249292113);
            Serializer.writeString(this.tempPath, buffer);
            patchLength(buffer, fieldStart);
        }
        // Booleans are written unconditionally, so a message written here never leaves reading to
        // fall back on an initializer.
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, -1691402850);
        Serializer.writeBoolean(this.enabled, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 1773610269);
        Serializer.writeBoolean(this.autoCleanup, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 724928836);
        Serializer.writeBoolean(this.compressed, buffer);
        patchLength(buffer, fieldStart);
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 1936980481);
        Serializer.writeBoolean(this.encrypted, buffer);
        patchLength(buffer, fieldStart);
        // uploadPath is written after the flags; with every path and the entries null, the group
        // holds just the five boolean fields.
        if (this.uploadPath != null) {
            fieldCount += 1;
            fieldStart = writeHeaderPlaceholder(buffer, -1428142055);
            Serializer.writeString(this.uploadPath, buffer);
            patchLength(buffer, fieldStart);
        }
        fieldCount += 1;
        fieldStart = writeHeaderPlaceholder(buffer, 1460205584);
        Serializer.writeBoolean(this.verifyOnRead, buffer);
        patchLength(buffer, fieldStart);
        writeFieldGroup(buffer, fieldCount, lengthPos, size);
        return size + 1;
    }

}
