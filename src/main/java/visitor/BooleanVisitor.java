/*
 * Callback for a boolean reply. BooleanValueMessage.handle calls it, and BooleanHolder and
 * BooleanRequestMessage implement it.
 */
package visitor;

import net.talletra.ResponseHandler;

public interface BooleanVisitor extends ResponseHandler {
    void visitBoolean(boolean arg0);
}
