/*
 * Response handler callback that receives a byte array through onData.
 */
package app.events2;

import net.talletra.ResponseHandler;

public interface DataListener
    extends ResponseHandler
{
    public void onData(
        byte[] arr
    );
}
