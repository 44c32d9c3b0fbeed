/*
 * Ensures that an element has a child post group with the fixed name "Group Postings", creating
 * one only when no child with type code 25 exists. The constructor locks the given element and
 * prepares a child inserter stage. applyTransition locks the element's lock target and looks for
 * existing type-25 children. If it finds any, it records the first one's key and aborts silently;
 * otherwise it creates the group, adds it to the lock set and hands the group's key and name to
 * the inserter. isSettled exposes the resulting key, and serialization carries no fields of this
 * class.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.PostGroup;
import app.entity2.SecureElement;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.transaction.LockSet;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

public final class GroupPostingTransaction extends Transaction {
    private ElementKey postGroupId;
    private FileName name;
    private ChildInserter inserter;

    public GroupPostingTransaction(SecureElement sge) {
        super(sge.getSession(), sge.getUser(), collectKeysSilently(new Element[] { sge }));
        try {
            // A rejected name is rethrown as an unchecked exception, so the constructor declares
            // none.
            this.name = new FileName("Group Postings");
            this.inserter = ChildInserter.createInserter(sge);
        } catch (InvalidFileNameException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null until applyTransition has found or created a group; after a silent abort it holds the
     * existing group's key.
     */
    public final ElementKey isSettled() {
        return this.postGroupId;
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        list.add(this.inserter);
    }

    @Override
    protected final void applyTransition(LockSet ls) throws NamedKeyExceptionA, ElementException, SilentAbortException, ItemConflictException, GenericTransactionException {
        SecureElement sge = (SecureElement) ls.getEntries()[0];
        // The element's lock target joins the lock set before the element's children are read.
        ls.addElement(sge.getLockTarget());
        Collection<ElementKey> kids = sge.collectChildren(false, ls, new byte[] {25});
        // Only the first type-25 child is kept; if several exist, the others are ignored.
        if (kids.size() != 0) {
            this.postGroupId = kids.iterator().next();
            throw new SilentAbortException();
        }
        // skipPath may change the fixed name, and the returned name is the one used for the group
        // and its binding.
        this.name = this.inserter.skipPath(sge, this.name);
        PostGroup pg = new PostGroup(sge, this.name);
        pg.setOwner(getLoginName(), this.rootId, pg.getCreatedTime());
        ls.addElement(pg);
        this.postGroupId = pg.getOwner();
        this.inserter.removeChild(sge, sge.getRecordIfSet(ls), this.name, this.postGroupId);
    }

    public GroupPostingTransaction() {}

    @Override
    public final short getTypeId() {
        return 166;
    }

    @Override
    public final int readFields(ByteBuffer bb) {
        int baseSize = super.readFields(bb);
        int count = bb.get();
        for (int i=0; i<count; i++) {
            int typeId = Serializer.readTypeId(bb);
            int propId = bb.getInt();
            int position = bb.position();
            super.addExtraField(bb, typeId, propId, baseSize);
            super.readExtraField(bb, position, typeId, propId);
        }
        return baseSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer bb) {
        int baseSize = super.writeFields(bb);
        // A zero count: no field of this class is serialized.
        byte count = 0;
        int offset = super.writeLengthPlaceholder(bb);
        super.writeFieldGroup(bb, count, offset, baseSize);
        return baseSize + 1;
    }

}
