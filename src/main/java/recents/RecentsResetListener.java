/*
 * Response handler called back when a ResetEntry response is handled.
 */
package recents;

import net.talletra.ResponseHandler;

public interface RecentsResetListener extends ResponseHandler {

    void onReset();

}
