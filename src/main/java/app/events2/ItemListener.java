/*
 * Response handler callback given an UploadListMessage through elementUpdated.
 */
package app.events2;

import net.talletra.ResponseHandler;
import upload.protocol.UploadListMessage;

public interface ItemListener
    extends ResponseHandler
{
    public void elementUpdated(
        UploadListMessage set
    );
}
