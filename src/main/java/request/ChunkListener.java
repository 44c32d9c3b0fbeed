/*
 * Receives an upload page in reply to a chunk request that carries only a token.
 */
package request;

import app.upload.UploadPage;
import net.talletra.ResponseHandler;

public interface ChunkListener extends ResponseHandler
{
  void elementUpdated(UploadPage result);
}
