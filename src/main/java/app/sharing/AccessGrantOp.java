/*
 * A non-retryable transaction that places ownerFlag as a lock on a set of entries and sends
 * references to them through a list query. addStages adds one AccessTargetFilter per target key.
 * applyTransition rejects any entry that is locked while ownerFlag is current; otherwise it
 * records a Link for each entry in grants and adds the lock. dispatch then sends the flag and the
 * grants, with a GrantCallback that relays the outcome to the listener. Only ownerFlag and grants
 * are encoded.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.Link;
import app.access.Privilege;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.fault.FacadeBaseException;
import filefilter.FilterHeader;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.Footprint;
import app.transaction.LockSet;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AccessGrantOp extends Transaction {

    private ArrayList<ElementKey> targets;
    private ArrayList<Link> grants;
    FilterHeader ownerFlag;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        for (int i = 0; i < targets.size(); i++) {
            stages.add(new AccessTargetFilter(this, targets.get(i), CodeSets.codeSetD));
        }
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    @Override
    protected final void applyTransition(LockSet working)
            throws FacadeBaseException {
        Element[] targets = working.getEntries();
        // Because the list is rebuilt here, an exception partway through leaves grants holding
        // Links only for the entries before the failing one.
        grants = new ArrayList<>(targets.length);
        for (int i = 0, len = targets.length; i < len; i++) {
            BaseEntry target = (BaseEntry) targets[i];
            // An entry fails only when it already has a lock and ownerFlag reports the current
            // version. An unlocked entry passes whatever the flag says.
            if (!target.isUnlocked() && ownerFlag.isCurrentVersion()) {
                throw new FacadeBaseException("Flag was set by owner.");
            }
            // grants is rebuilt at the start of each transition, so every target is referenced once.
            grants.add(target.createRef());
            target.addLock(ownerFlag);
        }
    }

    @Override
    protected final Privilege[] toLevels(Element[] targets) {
        return new Privilege[0];
    }

    /**
     * dispatch ignores its results argument, so nothing is read up front.
     */
    @Override
    public final Record readFirst(Element[] targets) {
        return null;
    }

    @Override
    public final void dispatch(MessageVisitor dispatcher, Record results,
            StatusNoticeHandler listener) {
        // The footprint is built from this operation's store. It is sent with the flag, the grants
        // as an array, the pre-commit hook and the room's transport.
        final Footprint refs = new Footprint(store);
        dispatcher.visitListQuery(new GrantCallback(this, listener), refs,
                ownerFlag, grants.toArray(new Link[grants.size()]),
                getPreCommitHook(), session.getGroupRoom().getTransport());
    }

    @Override
    public final short getTypeId() {
        return 198;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
            case 3145580:
                ownerFlag = FilterHeader.read(buffer);
                break;
            case 102977465: {
                // A count of zero gives an empty but non-null list, which writeFields still
                // encodes as a field with count zero.
                int count = Serializer.readCount(buffer);
                grants = new ArrayList<>(count);
                for (int n = 0; n < count; n++) {
                    Link grant = Link.readFrom(buffer);
                    grants.add(grant);
                }
                break;
            }
            default:
                // fields not declared here are handled by the base class
                readUnknownField(buffer, length, fieldId, level);
                break;
            }
            // Runs for every field, known or not, with the field's body start and declared length.
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // The count ends as 0, 1 or 2. ownerFlag can set it to 1 directly because it is the first
        // field written.
        byte fieldCount = 0;
        int start = writeLengthPlaceholder(buffer);
        if (ownerFlag != null) {
            fieldCount = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, 3145580);
            ownerFlag.writeTo(buffer);
            patchLength(buffer, fieldStart);
        }
        if (grants != null) {
            fieldCount++;
            int fieldStart = writeHeaderPlaceholder(buffer, 102977465);
            int size = grants.size();
            Serializer.writeCount(size, buffer);
            for (Link grant : grants) {
                grant.writeTo(buffer);
                // size counts down once per Link written, so the assertion checks that the
                // iteration covered exactly grants.size() elements.
                size--;
            }
            assert size == 0;
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, fieldCount, start, level);
        return level + 1;
    }

}
