/*
 * Updates a group's link to a given public key and aborts silently when updateLink reports nothing
 * added. The static shareWithMembers walks every id in a company's record. For each id it requests
 * the group's metadata with a ClearanceMemberListener, which activates this transaction for groups
 * whose link is outdated.
 */
package game.action;

import app.access.KeyPair;
import app.crypto.PublicKey;
import app.entity2.CompanyElement;
import app.fault.SilentAbortException;
import app.group.GroupElement;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.util.Arrays;

public final class ClearanceMembersTransaction extends Transaction {
    /**
     * This class overrides neither readFields nor writeFields, so scope is not part of its
     * serialized form and stays null in a no-arg instance.
     */
    private PublicKey scope;

    public ClearanceMembersTransaction(final GroupElement group, final PublicKey scope) {
        super(group);
        this.scope = scope;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var element = (GroupElement)lockSet.getEntries()[0];
        final var added = element.updateLink(scope);
        if (!added) {
            throw new SilentAbortException();
        }
    }

    @Override
    public final short getTypeId() {
        return 279;
    }

    public ClearanceMembersTransaction() {}

    public static void shareWithMembers(CompanyElement element) {
        final var room = element.getSession().getRoom();
        var record = element.fetchRecord();
        // Each entry of the record produces one metadata request, and an empty record produces
        // none.
        final var ids = Arrays.asList(record).iterator();
        while (ids.hasNext()) {
            final var id = ids.next();
            // retrieve group details
            final var meta = element.getMetaProvider();
            meta.requestMetaWithCallback(room, new KeyPair(id), new ClearanceMemberListener(element));
        }
    }
}
