/*
 * Permanently removes deleted postings from a recycle bin, optionally unlinking them from a parent
 * node as well, and queues their content for handling on completion. The constructor locks the
 * node, if one is given, and the bin, and creates one PostingReplaceStep per item plus a tracker
 * stage. Those steps run first: they validate each posting and fill replacements, pendingCount,
 * trash and postingIds. applyTransition then unlinks and purges each item that is still in
 * postingIds. getCompletionHook returns the collected change set. The item lists, the ids and the
 * change set are serialized so that the transaction can be rebuilt.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.Privilege;
import app.entity.Element;
import app.entity2.FileNode;
import app.entity2.RecycleBin;
import app.lock.rule.TargetFinder;
import app.policy.KeyedSelector;
import app.policy.SavedRequest;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;
import app.journal.JournaledChildren;
import app.transaction.LockSet;
import app.conflict.ItemRejectedException;
import app.queue.Transaction;
import errors.ElementException;
import errors.NamedKeyExceptionB;
import errors.NamedKeyExceptionC;
import message2.ChangeSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class RemovePostingsTransaction extends Transaction {
    /**
     * Filled only by readFields, under its own field id; getCompletionHook turns it into the trash
     * change set.
     */
    @Deprecated
    ArrayList<SavedRequest> legacyItems;
    private ElementKey[] postings;
    private ArrayList<PostingReplaceStep> steps;
    /**
     * Starts with all the items. The steps remove keys whose errors are permanent, and only items
     * still present are purged. This list also serves as the dependency keys.
     */
    ArrayList<ElementKey> postingIds;
    private KeyedSelector tracker;
    /**
     * Filled by the steps with each posting's content blocks, and returned as the completion hook.
     */
    ChangeSet trash;
    HashMap<ElementKey, FileName> replacements;
    /**
     * Sum of the getTimestamp values added by the steps. The first purge receives the whole sum,
     * and it is reset to zero afterwards.
     */
    long pendingCount;

    /**
     * Explicit deletion of items
     */
    public RemovePostingsTransaction(RecycleBin dest, FileNode node, ElementKey[] items) {
        // The order of entries here decides the casts in applyTransition: with a node, the node
        // comes first and the bin second.
        super(dest.getSession(), dest.getUser(), collectKeysSilently(node == null ? new Element[] {dest} : new Element[] {node, dest}));
        this.postings = items;
        this.steps = new ArrayList<PostingReplaceStep>();
        this.postingIds = new ArrayList<ElementKey>();
        this.tracker = new KeyedSelector(this.rootId);
        this.trash = new ChangeSet();
        this.replacements = new HashMap<ElementKey, FileName>();
        for (ElementKey lkid: items) {
            assert(lkid.isNotPrivateType()) : lkid;
            this.postingIds.add(lkid);
            this.steps.add(new PostingReplaceStep(this, node, lkid));
        }
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        // Only the CLEAR_TRASH privilege is required, whatever the entries are.
        return new Privilege[] {Privilege.CLEAR_TRASH};
    }

    @Override
    public final void addStages(ArrayList<TargetFinder> list) {
        super.addStages(list);
        list.addAll(this.steps);
        list.add(this.tracker);
    }

    @Override
    public final ElementKey[] getDependencyKeys() {
        return this.postingIds.toArray(new ElementKey[0]);
    }

    @Override
    public final String getName() {
        return Messages.translate("Transaction.219");
    }

    @Override
    protected final void applyTransition(final LockSet ls) throws NamedKeyExceptionC, ElementException, ItemRejectedException {
        RecycleBin bin;
        FileNode node;
        Element[] entries = ls.getEntries();
        if (entries[0] instanceof RecycleBin) {
            node = null;
            bin = (RecycleBin) entries[0];
        } else {
            node = (FileNode) entries[0];
            bin = (RecycleBin) entries[1];
        }
        // The tracker is given the trash's deletions before anything is purged.
        this.trash.applyDeletesTo(this.tracker);
        ls.addElement(bin.getLockTarget());

        if (node != null) {
            JournaledChildren parent = node.getRecordIfSet(ls);
            for (ElementKey x: this.postings) {
                if (this.postingIds.contains(x)) {
                    // For a business-group node, the child is removed from the child store by the
                    // hash of its recorded location. If removeDeletedChild throws
                    // NamedKeyExceptionB, removeChildSafely is tried instead. A NamedKeyExceptionC
                    // from either call is swallowed, so purging still goes ahead. Other nodes
                    // simply drop the key from their slots.
                    if (node.isBusinessGroup()) {
                        assert (parent != null);
                        try {
                            try {
                                parent.removeDeletedChild(x, node.computeHashPlain(this.replacements.get(x)));
                            } catch (NamedKeyExceptionB d) {
                                parent.removeChildSafely(x, node.computeHashPlain(this.replacements.get(x)));
                            }
                        } catch (NamedKeyExceptionC t) {
                            // a failed update of the child store is ignored
                        }
                    } else {
                        node.getSlots().removeKeys(new ElementKey[] { x });
                    }
                    // A deleted node purges one entry from the bin instead of the specific item.
                    if (node.isDeleted()) {
                        bin.purgeOne(this.pendingCount, ls);
                    } else {
                        bin.purgeItem(x, this.pendingCount, ls);
                    }
                    // Resetting after the first purge charges the accumulated amount only once.
                    // Items summing 30 and 20 pass 50 to the first purge and 0 to the second.
                    this.pendingCount = 0;
                }
            }
        } else {
            for (ElementKey posting: this.postings) {
                if (this.postingIds.contains(posting)) {
                    bin.purgeItem(posting, this.pendingCount, ls);
                    this.pendingCount = 0;
                }
            }
        }
    }

    @Override
    protected final ChangeSet getCompletionHook() {
        // When legacyItems was read, trash must still be null and is rebuilt from those items;
        // otherwise the trash gathered by the steps is returned.
        if (this.legacyItems != null) {
            assert(this.trash == null);
            this.trash = new ChangeSet(this.legacyItems);
        }
        return this.trash;
    }

    public RemovePostingsTransaction() {}

    @Override
    public final short getTypeId() {
        return 219;
    }

    @Override
    public final int readFields(ByteBuffer bb) {
        int baseSize = super.readFields(bb);
        // The count of extra fields is one byte. Known name ids fill legacyItems, postingIds,
        // postings and trash, and all others go to addExtraField. readExtraField is then called
        // for each field with the position just after the name id.
        int count = bb.get();
        for (int i=0; i<count; i++) {
            int typeId = Serializer.readTypeId(bb);
            int nameId = bb.getInt();
            int position = bb.position();
            switch(nameId) {
            case -2_081_241_517: {
                // Each list is a count followed by that many items, and the new collection
                // replaces the field's current value.
                int n = Serializer.readCount(bb);
                this.legacyItems = new ArrayList<SavedRequest>(n);
                for (int i0=0; i0<n; i0++) {
                    SavedRequest obj = SavedRequest.read(bb);
                    this.legacyItems.add(obj);
                }
                break;
            }
            case -358_574_491: {
                int n = Serializer.readCount(bb);
                this.postingIds = new ArrayList<ElementKey>(n);
                for (int i0=0; i0<n; i0++) {
                    ElementKey obj = ElementKey.read(bb);
                    this.postingIds.add(obj);
                }
                break;
            }
            case -214_276_271: {
                int n = Serializer.readCount(bb);
                this.postings = new ElementKey[n];
                for (int i0=0; i0<n; i0++) {
                    ElementKey obj = ElementKey.read(bb);
                    this.postings[i0] = obj;
                }
                break;
            }
            case 1_090_072_282:
                this.trash = (ChangeSet) BaseMessage.deserialize(bb);
                break;

            default:
                super.addExtraField(bb, typeId, nameId, baseSize);
                break;
            }
            super.readExtraField(bb, position, typeId, nameId);
        }
        return baseSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer bb) {
        int baseSize = super.writeFields(bb);
        byte count = 0;
        int offset = super.writeLengthPlaceholder(bb);
        if (this.legacyItems != null) {
            count++;
            // total counts down as items are written, and the assertion checks that the list
            // matched the count written.
            int total = this.legacyItems.size();
            int pos = super.writeHeaderPlaceholder(bb, -2_081_241_517);
            Serializer.writeCount(total, bb);
            for (SavedRequest i: this.legacyItems) {
                i.write(bb);
                total--;
            }
            assert(total == 0);
            super.patchLength(bb, pos);
        }
        if (this.postingIds != null) {
            count++;
            int total = this.postingIds.size();
            int pos = super.writeHeaderPlaceholder(bb, -358_574_491);
            Serializer.writeCount(total, bb);
            for (ElementKey i: this.postingIds) {
                i.write(bb);
                total--;
            }
            assert(total == 0);
            super.patchLength(bb, pos);
        }
        // Each present field adds one to count; absent fields are left out instead of being
        // written empty.
        if (this.postings != null) {
            count++;
            int pos = super.writeHeaderPlaceholder(bb, -214_276_271);
            Serializer.writeCount(this.postings.length, bb);
            for (ElementKey i: this.postings) {
                i.write(bb);
            }
            super.patchLength(bb, pos);
        }
        if (this.trash != null) {
            count++;
            int pos = super.writeHeaderPlaceholder(bb, 1_090_072_282);
            this.trash.toBytes(bb);
            super.patchLength(bb, pos);
        }
        super.writeFieldGroup(bb, count, offset, baseSize);
        return baseSize + 1;
    }
}
