/*
 * Pairs a local destination directory with the remote torrent whose file is saved into it.
 */
package download2;

import java.io.File;
import torrent.Torrent;

public final class FolderItem {

    public final File localFile;
    public final Torrent remoteNode;

    public FolderItem(File localFile, Torrent remoteNode) {
        this.localFile = localFile;
        this.remoteNode = remoteNode;
    }

}
