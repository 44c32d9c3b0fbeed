/*
 * Copies a set of source entries into a destination node under a lock set, and for each one it
 * replaces, merges into or creates a child by name; it also serializes an optional quota header.
 * applyTransition walks the parallel steps, names and nodeKeys arrays. For each source entry it
 * checks a running quota sum, resolves the target name in the destination and checks the result
 * against the expected key. It then removes, overwrites or merges into the found child, or creates
 * a new one. Each copied FileNode's key pair is mapped in keyMap to its key in the destination.
 * readFields and writeFields exchange a one-byte count of extra fields, and the header is the only
 * field this class handles itself.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import app.fault.FacadeBaseException;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import codec.ServerClock;
import protocol.QuotaExceededException;
import quota.Quota;
import store.content.Content;

import java.nio.ByteBuffer;
import lombok.SneakyThrows;
import errors.ElementException;

public class CopyTransaction extends AbstractTransaction {
    /**
     * Quota limit carried in the serialized form under its own field id. applyTransition
     * dereferences it for type-code-18 entries, so it must be set whenever such entries are
     * copied.
     */
    private Quota header;

    @Override
    public final String getName() {
        return Messages.translate("Transaction.163");
    }

    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition(LockSet ls) throws FacadeBaseException {
        // The first locked entry is the destination node. The element of the current signer (the
        // done step's) joins the lock set before anything is copied.
        FileNode target = (FileNode) ls.getEntries()[0];
        assert !target.isDeleted() : "target is deleted !";
        ls.addElement(new KeyPair(this.doneStep.getCurrent()));
        // Running total of getTimestamp values across all steps, for type-code-18 entries whose
        // current content is not type 3. It is checked after every addition, so the copy aborts at
        // the first entry that pushes it past getOverage. With a limit of 100 and values 60 then
        // 50, the second entry throws with a sum of 110.
        long sum = 0;
        for (int i=0; i<this.steps.length; i++) {
            BaseEntry e = (BaseEntry) ls.getMeta(this.steps[i].key);
            if (e.getElementKey().getTypeCode() == 18) {
                Content tk = ((VersionedEntry)e).getCurrentRef().getContent();
                // Entries whose current content has type 3 are skipped entirely: they add nothing
                // to the sum, are neither resolved nor copied, and get no keyMap entry.
                if (tk != null && tk.getType() == 3)
                    continue;
                sum += ((VersionedEntry)e).getTimestamp();
                if (sum > this.header.getOverage())
                    throw new FacadeBaseException(new QuotaExceededException(sum, this.header.getOverage()));
            }
            // steps, names and nodeKeys are parallel arrays indexed by i.
            FileName targetName = this.names[i];
            ElementKey expectedId = this.nodeKeys[i];
            ElementKey found = restoreStep.resolveName(target, targetName);
            // A missing name is treated as ROOT_KEY, so the comparison and the branch choice below
            // always work on a non-null key.
            if (found == null)
                found = ElementKey.ROOT_KEY;
            // A mismatch is tolerated only when the expected key is ROOT_KEY. Otherwise the
            // destination must still hold exactly the expected child under this name.
            if (!found.equals(expectedId) && !expectedId.equals(ElementKey.ROOT_KEY))
                throw new FacadeBaseException("Expected to replace " + targetName + "(" + expectedId + ") but found " + targetName + "(" + found + ")");
            ElementKey newTargetId = null;
            // When the expected key is ROOT_KEY nothing is reused, and a new entry is created
            // below. A found child of type 19 is only removed, which leaves newTargetId null so a
            // new entry takes its place. A type-18 child is overwritten in place by copyNode, and
            // a folder child absorbs the source through mergeFrom; both of these keep the found
            // key.
            if (expectedId != ElementKey.ROOT_KEY) {
                if (found.getTypeCode() == 19) {
                    target.getChildTable().removeChild(found);
                } else if (found.getTypeCode() == 18) {
                    VersionedEntry targetEntry = (VersionedEntry) ls.getMeta(new KeyPair(target.getUser(), found));
                    copyNode(ls, targetEntry, (VersionedEntry)e);
                    newTargetId = found;
                } else if (found.matchesType(CodeSets.FOLDER_TYPES)) {
                    // merge into the existing folder
                    EncryptedFolder targetFolder = (EncryptedFolder) ls.getMeta(new KeyPair(target.getUser(), found));
                    targetFolder.mergeFrom((EncryptedFolder) e);
                    newTargetId = found;
                }
            }

            // Reached when nothing was reused. A versioned source becomes a new node through
            // createNode. A folder becomes a new sibling copy that carries the original's
            // attachments, times and lock flag, with the target name set as pending. Any other
            // entry type aborts the whole transition.
            if (newTargetId == null) {
                BaseEntry targetEntry;
                if (e instanceof VersionedEntry) {
                    targetEntry = createNode(ls, (EncryptedFolder)target, targetName, (VersionedEntry)e);
                } else if (e instanceof EncryptedFolder) {
                    EncryptedFolder original = (EncryptedFolder)e;
                    EncryptedFolder folder = target.createSibling(original, writeStep, ls);
                    targetEntry = folder;
                    copyAttachments(original, ls, target.getMetaProvider(), targetEntry);
                    copyTimes(original, targetEntry);
                    folder.setOwner(getLoginName(), this.rootId, folder.getCreatedTime());
                    folder.setPending(targetName);
                    folder.setLocked(original.hasLocks());
                } else {
                    assert false : "Cannot copy: " + e;
                    throw new FacadeBaseException("Cannot copy: " + e);
                }

                // When targetEntry is null no name is bound, newTargetId stays null, and a
                // FileNode source is then mapped to a key pair with a null key.
                if (targetEntry != null) {
                    ls.addElement(targetEntry);
                    // The name is bound to the new entry before the destination's lock target
                    // is locked and the entry's changes are recorded.
                    restoreStep.updateChild(target, target.getRecordIfSet(ls), targetName, targetEntry.getOwner());
                    newTargetId = targetEntry.getOwner();
                    ls.addElement(target.getLockTarget());
                    recordChanges(targetEntry, ls);
                }
            }
            // The destination's owner stamp is refreshed with the current server time on every
            // iteration, including those that reuse an existing child.
            target.setOwner(getLoginName(), this.rootId, ServerClock.currentTime());
            if (e instanceof FileNode)  {
                this.keyMap.put(e.getKeyPair(), new KeyPair(target.getUser(), newTargetId));
            }
        }
    }

    public CopyTransaction() {
        super();
    }

    @Override
    public final short getTypeId() {
        return 163;
    }

    @Override
    public final int readFields(ByteBuffer bb) {
        int baseSize = super.readFields(bb);
        // The field count is a single signed byte, and each field carries a type id and a name id.
        // readExtraField is then called with the position just after the name id, whichever branch
        // handled the field.
        int count = bb.get();
        for (int i=0; i<count; i++) {
            int typeId = Serializer.readTypeId(bb);
            int nameId = bb.getInt();
            int position = bb.position();
            switch (nameId) {
            case 107_953_784:
                this.header = (Quota) BaseMessage.deserialize(bb);
                break;

            default:
                super.addExtraField(bb, typeId, nameId, baseSize);
                break;
            }
            super.readExtraField(bb, position, typeId, nameId);
        }
        // Returns the base size plus one for the count byte, mirroring writeFields.
        return baseSize + 1;
    }

    @Override
    public final int writeFields(ByteBuffer bb) {
        int baseSize = super.writeFields(bb);
        // A single byte, matching the one-byte count that readFields reads.
        byte count = 0;
        int offset = super.writeLengthPlaceholder(bb);
        if (this.header != null) {
            count++;
            // The header is written only when set. Its placeholder length is patched after
            // toBytes, so a reader can find where the field ends.
            int pos = super.writeHeaderPlaceholder(bb, 107_953_784);
            this.header.toBytes(bb);
            super.patchLength(bb, pos);
        }
        super.writeFieldGroup(bb, count, offset, baseSize);
        return baseSize + 1;
    }
}
