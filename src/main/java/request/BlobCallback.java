/*
 * Receives a blob reply; errors arrive through the inherited ResponseHandler methods.
 */
package request;

import blobs.Blob;
import net.talletra.ResponseHandler;

public interface BlobCallback extends ResponseHandler {
    void elementUpdated(Blob blob);
}
