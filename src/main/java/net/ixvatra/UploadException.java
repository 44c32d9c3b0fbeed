/*
 * IOException that names the piece and keeps the given cause through initCause.
 */
package net.ixvatra;

import blobs.Piece;

import java.io.IOException;

public final class UploadException extends IOException {

    public UploadException(Piece piece, IOException cause) {
        super("Could not upload " + piece + ", cause: " + cause);
        super.initCause(cause);
    }

}
