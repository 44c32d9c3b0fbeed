package app.io;

import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileType;

/**
 * What a device file's attributes tell about streaming it: a file with content whose name has a
 * video or audio type (FileTypes 1 or 2) can be played from the device.
 */
public final class MediaInfo {

    private final FileAttributes attributes;
    private final byte type;

    MediaInfo(final FileAttributes attributes, final byte type) {
        this.attributes = attributes;
        this.type = type;
    }

    public boolean isPlayable() {
        if (attributes == null || attributes.getType() != FileType.FILE || attributes.getFileSize() <= 0)
            return false;
        return type == 1 || type == 2;
    }
}
