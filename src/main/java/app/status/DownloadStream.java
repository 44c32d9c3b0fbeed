/*
 * Pairs an input stream with its length. Besides taking both directly, it can open a remote stream
 * at ASAP priority for a preview item's file content, looked up in the application cache store,
 * and take the length from that content's size.
 */
package app.status;

import app.error.FlaggedException;
import app.domain.DomainApplication;
import app.item.FileContent;
import app.item.PreviewItem;
import app.piece2.Priority;
import download.RemoteFileInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream of a file together with its length.
 */
public final class DownloadStream {
    private final InputStream stream;
    private final long length;

    public DownloadStream(final InputStream stream, final long length) {
        this.stream = stream;
        this.length = length;
    }

    private DownloadStream(final FileContent fileContent) throws IOException {
        this(new RemoteFileInputStream(fileContent, Priority.ASAP, false),
                fileContent.getSize());
    }

    public DownloadStream(final PreviewItem fileHash) throws IOException, FlaggedException {
        this(FileContent.forNode(fileHash, DomainApplication.getCache().getStore()));
    }

    public final InputStream getStream() {
        return stream;
    }

}
