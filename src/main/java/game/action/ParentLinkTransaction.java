package game.action;

import clearance2.GroupRoom;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.transaction.LockSet;

public class ParentLinkTransaction extends Transaction {
    private GroupRoom parentRoom;

    public ParentLinkTransaction(final CompanyElement session, final GroupRoom parentRoom) {
        super(session);
        // This assert runs only when assertions are enabled. Otherwise a non-admin session is
        // accepted.
        assert session.isAdmin(parentRoom.getUser());
        this.parentRoom = parentRoom;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var session = (CompanyElement)lockSet.getEntries()[0];
        // The unlock runs before the room is welcomed, so it has already happened even when the
        // parent room turns out to be already present and the transition aborts.
        session.assignFrom((Element) parentRoom);
        final var celsAdded = session.addWelcomeId(parentRoom.getOwner());
        if (!celsAdded) {
            throw new SilentAbortException();
        }
        // now move on to sharing the clearance with all members
        ClearanceMembersTransaction.shareWithMembers(session);
    }

    @Override
    public final short getSize() {
        return 281;
    }

    public ParentLinkTransaction() {}
}
