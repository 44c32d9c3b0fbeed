/*
 * Response handler notified when a ClearEntry response is handled.
 */
package recents;

import net.talletra.ResponseHandler;

public interface RecentsClearListener extends ResponseHandler {

    void onClear();

}
