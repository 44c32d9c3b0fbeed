/*
 * Builds one shared empty ContentRef at class load. The checksum of a zero-length payload keys
 * both the stream and the folder's child, and both references use the root key.
 */
package app.entity2;

import app.access.ElementKey;
import app.content.ExternalFileData;
import stream.transfer.ByteArrayDigestSource;

/**
 * This class provides a static reference to the empty node.
 */
public final class EmptyNodeHolder {

    public static final ContentRef EMPTY;

    static {
        byte[] bytes = new byte[0];
        ExternalFileData extFileData = new ExternalFileData(0L, null, bytes, ByteArrayDigestSource.EMPTY);
        EmptyStream content = new EmptyStream(extFileData.getChecksum(), bytes);
        EMPTY = new EmptyFolder(content, extFileData.getChecksum(), ElementKey.ROOT_KEY, ElementKey.ROOT_KEY);
    }

}
