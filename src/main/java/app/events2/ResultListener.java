/*
 * Response handler callback receiving an UploadListMessage through onResult.
 */
package app.events2;

import net.talletra.ResponseHandler;
import upload.protocol.UploadListMessage;

public interface ResultListener
    extends ResponseHandler
{
    public void onResult(
        UploadListMessage set
    );
}
