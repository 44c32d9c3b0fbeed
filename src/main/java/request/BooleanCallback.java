/*
 * Receives a boolean reply, with error callbacks inherited from ResponseHandler.
 */
package request;

import net.talletra.ResponseHandler;

public interface BooleanCallback extends ResponseHandler {
    void onBooleanValue(boolean value);
}
