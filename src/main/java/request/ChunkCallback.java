/*
 * Receives an upload page in reply to a chunk request sent with a header.
 */
package request;

import app.upload.UploadPage;
import net.talletra.ResponseHandler;

public interface ChunkCallback extends ResponseHandler {
    void elementUpdated(UploadPage page);
}
