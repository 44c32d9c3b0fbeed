/*
 * Renames a role element under the EDIT_ELEMENT privilege and is never retried. addStages appends
 * an EditRoleElementRule, which fills member and blockingId during lock planning by comparing
 * against targetId and roleElement. applyTransition then checks those results on the first locked
 * entry and, if they allow it, sets the new name. readFirst relies on member being set and on the
 * sessionKey captured in applyTransition.
 */
package app.group2;

import app.access.ElementKey;
import app.access.FileName;
import app.access.Privilege;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.conflict.NameExistsException;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.fault.AbortException;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EditRoleElementTransaction extends Transaction {

    /**
     * The type-72 link whose member id equals getRootId() and whose node key equals targetId; null
     * when the rule saw no such link.
     */
    KeyedChild member;
    /**
     * New name: the rule compares sibling names against it, and applyTransition assigns it.
     */
    FileName roleElement;
    /**
     * Owner key of a type-71 child already carrying roleElement as its name, or null when none was
     * found.
     */
    ElementKey blockingId;
    ElementKey targetId;
    /**
     * Captured in applyTransition from the node's session info and used by readFirst to build the
     * signature.
     */
    private PrivateKey sessionKey;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(new EditRoleElementRule(this));
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.EDIT_ELEMENT};
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws AbortException, NameExistsException {
        KeyedNode node = (KeyedNode) lockSet.getEntries()[0];

        // Only a flagged link lets the rename go on; a missing or unflagged link aborts before
        // anything changes.
        if (member == null || !(member.isFlagged())) {
            System.err.println("you are not role admin");
            throw new AbortException();
        }
        // Read before the name checks, so the key is captured even when the rename is then
        // refused.
        sessionKey = node.getSessionInfo().getEncryptionKeyValue();

        // A clash whose owner is the node's own owner aborts outright, a clash elsewhere reports
        // that owner in NameExistsException, and only a null blockingId reaches setName.
        if (node.getOwner() == blockingId) throw new AbortException();
        else if (blockingId != null) throw new NameExistsException(blockingId);

        node.setName(roleElement);
    }

    @Override
    public final short getTypeId() {
        return 256;
    }

    @Override
    public final Record readFirst(Element[] entries) {
        SignatureSource signSource = new OwnerIdProvider(this);
        SerializableSignature installer = new SerializableSignature(signSource, null, sessionKey);
        ArrayList<ElementKey> identifiers = new ArrayList<>();
        // Requires member to be set; the record lists the owner key of the caller's link.
        identifiers.add(member.getOwner());
        return new ListRecord(installer, identifiers);
    }

    @SuppressWarnings("DuplicateThrows")
    @Override
    public final int readFields(ByteBuffer buffer) {
        // This class defines no fields of its own, so every field after the base ones goes to
        // addExtraField and then readExtraField.
        int hones = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for(int i = 0; i < fieldCount; i++){
            int fieldType = Serializer.readFieldType(buffer);
            int fieldCode = buffer.getInt();
            int indexBeforeValue = buffer.position();
            addExtraField(buffer, fieldType, fieldCode, hones);
            readExtraField(buffer, indexBeforeValue, fieldType, fieldCode);
        }
        // Returns one more than the base call's result.
        return 1 + hones;
    }

    @SuppressWarnings("DuplicateThrows")
    @Override
    public final int writeFields(ByteBuffer buffer) {
        byte fieldCount = 0;
        int hones = super.writeFields(buffer);
        int fieldGrouper = writeLengthPlaceholder(buffer);
        // fieldCount is still 0 here, so an empty group follows the length placeholder.
        writeFieldGroup(buffer, fieldCount, fieldGrouper, hones);
        return 1 + hones;
    }
}
