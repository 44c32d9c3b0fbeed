package game.action;

import clearance2.GroupRoom;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.transaction.LockSet;

public class ParentLinkTransaction extends Transaction {
    private GroupRoom parentRoom;

    public ParentLinkTransaction(final CompanyElement company, final GroupRoom parentRoom) {
        super(company);
        // This assert runs only when assertions are enabled. Otherwise a non-admin user is
        // accepted.
        assert company.isAdmin(parentRoom.getUser());
        this.parentRoom = parentRoom;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var company = (CompanyElement)lockSet.getEntries()[0];
        // The unlock runs before the room is welcomed, so it has already happened even when the
        // parent room turns out to be already present and the transition aborts.
        company.assignFrom((Element) parentRoom);
        final var welcomed = company.addWelcomeId(parentRoom.getOwner());
        if (!welcomed) {
            throw new SilentAbortException();
        }
        // now move on to sharing the clearance with all members
        ClearanceMembersTransaction.shareWithMembers(company);
    }

    @Override
    public final short getTypeId() {
        return 281;
    }

    public ParentLinkTransaction() {}
}
