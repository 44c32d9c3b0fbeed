/*
 * Response handler callback receiving an array of upload items.
 */
package app.events2;

import net.talletra.ResponseHandler;
import upload.protocol.UploadItem;

public interface PartsListener
    extends ResponseHandler
{
    public void onParts(
        UploadItem[] list
    );
}
