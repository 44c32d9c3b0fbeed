/*
 * Callback given the SignedHeader, possibly null, from a BlockConfirmationMessage reply.
 */
package block.driver;

import app.block.SignedHeader;
import net.talletra.ResponseHandler;

public interface BlockConfirmationHandler extends ResponseHandler {
    
    void handleConfirmation(SignedHeader signature);
}
