/*
 * Response handler that receives two counts, added and kept, from a request.
 */
package app.dispatch;

import net.talletra.ResponseHandler;

public interface CountCallback extends ResponseHandler {
    void onCount(int added, int kept);
}
