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
    public final void elementRemoved(Element removed) {
        // Connects only when the removed leaf grants WRITE access.
        if (removed instanceof ValueLeaf) {
            try {
                ValueLeaf u = (ValueLeaf) removed;
                if (u.getAccessLevel().allows(Privilege.WRITE)) {
                    (new ConnectTransaction(removed.getUser(), u)).activate();
                }
            }
            catch (ElementException e) {
                PairManager.log.info("Ignoring connect attempt for " + this.target + " due to " + e);
            }
        }
    }

    @Override
    public final void elementUpdated(Element updated) {
    }

}
