/*
 * Handles the metadata that PairManager.requestConnect asks for when a type C node is still
 * connected-pending. It starts a ConnectTransaction for the element's user only when the arrived
 * element is a ValueLeaf whose access level allows WRITE; any other arrival is ignored.
 */
package app.change;

import app.access.ElementKey;
import app.access.Privilege;
import app.entity.Element;
import app.group.ValueLeaf;
import app.group.transaction.ConnectTransaction;
import events2.ElementListenerAdapter;
import errors.ElementException;

/** Connect in the meaning of contact. */
final class ConnectAttemptHandler extends ElementListenerAdapter {

    private final ElementKey target;
    final PairManager manager;

    ConnectAttemptHandler(PairManager net, ElementKey target) {
        this.manager = net;
        this.target = target;
    }

    @Override
    public final void elementArrived(Element arrived) {
        // Connects only when the arrived leaf grants WRITE access.
        if (arrived instanceof ValueLeaf) {
            try {
                ValueLeaf u = (ValueLeaf) arrived;
                if (u.getAccessLevel().allows(Privilege.WRITE)) {
                    (new ConnectTransaction(arrived.getUser(), u)).activate();
                }
            }
            catch (ElementException e) {
                // An error from the access check or the transaction is logged at info level with
                // the target, and is not rethrown.
                PairManager.log.info("Ignoring connect attempt for " + this.target + " due to " + e);
            }
        }
    }

    @Override
    public final void elementUpdated(Element updated) {
    }

}
