/*
 * Response handler notified when a request finishes without returning data.
 */
package app.dispatch;

import net.talletra.ResponseHandler;

public interface CompletionCallback extends ResponseHandler {
    void onComplete();
}
