/*
 * Creates a child post group under an existing post group, named after a destination name and
 * pointing at a source key, and exposes the new group's key. The constructor builds two lock
 * stages: an inserter for the parent, and a PostingCaptureStep. While targets are being found, the
 * capture step sets postGroupId if a live post group with that origin key already exists.
 * applyTransition aborts silently when such a group was captured; otherwise it constructs the
 * group, adds it to the lock set and hands the group's key and name to the inserter. Serialization
 * carries no fields of this class.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import app.entity2.PostGroup;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.policy.KeyedByteCollector;
import app.transaction.LockSet;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import errors.NamedKeyExceptionA;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CreatePostingTransaction extends Transaction {
    /**
     * Package-visible so that PostingCaptureStep can fill it. It is null until that step finds an
     * existing group or applyTransition creates one.
     */
    ElementKey postGroupId;
    private FileName name;
    private ElementKey sourceId;
    private ChildInserter inserter;
    private KeyedByteCollector postingStep;

    public CreatePostingTransaction(PostGroup source, FileName dest, ElementKey newValue) {
        super(source);
        // The source's owner key must have type code 25, the same code that the capture step
        // receives as its byte filter.
        assert(source.getOwner().getTypeCode() == 25);
        this.name = dest;
        this.sourceId = newValue;
        this.inserter = ChildInserter.createInserter(source);
        this.postingStep = new PostingCaptureStep(this, source.getOwner(), new byte[] {25}, newValue);
    }

    /**
     * Returns null until a group has been found or created.
     */
    public final ElementKey isSettled() {
        return this.postGroupId;
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        list.add(this.inserter);
        list.add(this.postingStep);
    }

    @Override
    protected final void applyTransition(LockSet ls) throws NamedKeyExceptionA, SilentAbortException, ItemConflictException, GenericTransactionException {
        EncryptedFolder sge = (EncryptedFolder) ls.getEntries()[0];
        // A group captured during target finding means one already exists, so the transition stops
        // without creating a duplicate.
        if (this.postGroupId != null) {
            assert (this.postGroupId.getTypeCode() == 25);
            throw new SilentAbortException();
        }
        // skipPath may return a name other than the requested one, and its result is used both for
        // the group and when binding the group in the parent.
        this.name = this.inserter.skipPath(sge, this.name);
        // create a child post group under parent group
        PostGroup pg = new PostGroup((PostGroup)sge, this.name, this.sourceId);
        pg.setOwner(getLoginName(), this.rootId, pg.getCreatedTime());
        ls.addElement(pg);
        this.postGroupId = pg.getOwner();
        this.inserter.removeChild(sge, sge.getRecordIfSet(ls), this.name, this.postGroupId);
    }

    public CreatePostingTransaction() {
    }

    @Override
    public final short getTypeId() {
        return 165;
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
        byte count = 0;
        int offset = super.writeLengthPlaceholder(bb);
        // Always writes an empty field group with a zero count; the name, the source key and the
        // stages are not part of the serialized form.
        super.writeFieldGroup(bb, count, offset, baseSize);
        return baseSize + 1;
    }
}
