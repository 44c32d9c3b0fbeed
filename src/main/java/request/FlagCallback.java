/*
 * Receives the boolean result of a request sent through sendToggle.
 */
package request;

import net.talletra.ResponseHandler;

public interface FlagCallback extends ResponseHandler {
    void onToggle(boolean value);
}
