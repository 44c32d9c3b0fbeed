/*
 * Response handler notified through onStop, which carries no value.
 */
package app.dispatch;

import net.talletra.ResponseHandler;

public interface StopCallback extends ResponseHandler {
    void onStop();
}
