/*
 * Carries out a group member removal in two phases. During lock planning, GroupMemberRemoveRule
 * fills member, removedMembers and remainingRoles from memberIds and groupId. applyTransition
 * checks the caller's link and any leftover holdings. It then detaches each removed member from
 * the group and from each locked clearance list and records one DECLINES link per removed member
 * as the lock-hook batch. It derives a key from the caller's link and the session key and hands
 * that key to the group, identities, clearance lists and group element. readFirst, getLockHook and
 * writeFields use state that applyTransition or readFields leaves behind.
 */
package app.group2;

import app.access.ElementKey;
import app.access.Privilege;
import app.access2.AllMembersGroup;
import app.access2.ClearanceList;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.activity.ListRecord;
import app.activity.Record;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Removes members from a group. Requires the INVITE_MEMBERS privilege.
 */
public class RemoveGroupMembersTransaction extends Transaction {

    /**
     * The caller's link (member id equal to getRootId()), set by the rule or read back from the
     * serialized form; isFlagged must be true for removal to proceed.
     */
    KeyedChild member;
    /**
     * Links built in applyTransition or deserialized; returned by getLockHook and written as a
     * field when non-null.
     */
    private ItemBatch lockList;
    private PrivateKey sessionKey;
    /**
     * Ids of members to remove, read from the serialized form and matched by the rule with equals.
     */
    ElementKey[] memberIds;
    /**
     * Type-70 links whose member id is in memberIds, in the order lockState saw them; findTargets
     * and lockState read it for clearance lists.
     */
    final ArrayList<KeyedChild> removedMembers = new ArrayList<>();
    /**
     * Node keys of other links still held by members being removed; any entry makes
     * applyTransition refuse.
     */
    final ArrayList<ElementKey> remainingRoles = new ArrayList<>();
    /**
     * Key looked up in clearance lists; a list naming it is targeted.
     */
    ElementKey groupId;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(new GroupMemberRemoveRule(this));
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    public final String getName() {
        return Messages.getString("RemoveBusinessGroupMemberTransaction.name");
    }

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.INVITE_MEMBERS};
    }

    @Override
    public final ElementKey[] getDependencyKeys() {
        // One owner key per removed member, in removedMembers order; an empty array while the list
        // is empty.
        final ElementKey[] keys = new ElementKey[removedMembers.size()];
        int i = 0;
        for (KeyedChild keyedChild : removedMembers) {
            keys[i] = keyedChild.getOwner();
            i++;
        }
        return keys;
    }

    @Override
    protected final void applyTransition(final LockSet lockSet) throws FacadeBaseException {
        // Checks run in order (no link, unflagged link, leftover holdings), and each throws a
        // FacadeException before any entry changes.
        if (member == null) {
            throw new FacadeException(new IllegalStateException("You are not member of this group and therefore can not delete group members"));
        } else if (!(member.isFlagged())) {
            throw new FacadeException(new IllegalStateException("You are not group administrator and therefore can not delete group members"));
        } else if(remainingRoles.size() > 0){
            throw new FacadeException(new IllegalStateException("Cannot delete user: still member of role " + remainingRoles.toString()));
        }

        // Entry 0 is taken as the group root; the loop then sorts the remaining entries by kind,
        // keeps the last GroupElement seen and ignores other kinds.
        final AllMembersGroup group = (AllMembersGroup) lockSet.getEntries()[0];

        final ArrayList<KeyedChild> identities = new ArrayList<>();
        final ArrayList<ClearanceList> clearances = new ArrayList<>();
        final ArrayList<EncryptedFolder> folders = new ArrayList<>();
        GroupElement groupElement = null;
        for (int i = 1; i < lockSet.getEntries().length; i++) {
            Element entry1 = lockSet.getEntries()[i];
            if (entry1 instanceof GroupElement) {
                groupElement = (GroupElement) entry1;
            } else if (entry1 instanceof KeyedChild) {
                identities.add((KeyedChild) entry1);
            } else if (entry1 instanceof ClearanceList) {
                clearances.add((ClearanceList) entry1);
            } else if (entry1 instanceof EncryptedFolder) {
                folders.add((EncryptedFolder) entry1);
            }
        }

        // Captured here both for removeFromGroup's key derivation and for readFirst's signature.
        sessionKey = group.getSessionInfo().getEncryptionKeyValue();

        final ArrayList<NodeLink> publishedLinks = new ArrayList<>();
        // Each removed member loses its slot in the group and its entry in every clearance list,
        // and gains a DECLINES link. For example, two removed members and three lists give two
        // removeChild calls, six removeEntry calls and two links.
        for (KeyedChild removedMember : removedMembers) {
            group.getSlots().removeChild(removedMember.getOwner());
            publishedLinks.add(new NodeLink(group.getUser(), removedMember.getOwner(), removedMember.getMemberId(), null, PairStatus.DECLINES));

            for (final ClearanceList clearance : clearances) {
                clearance.removeEntry(removedMember.getOwner());
            }
        }

        // The collected links become the batch returned by getLockHook and written by
        // writeFields.
        lockList = new ItemBatch(publishedLinks);
        // Runs after the clearance lists are pruned, so replaceKeys receives the pruned lists.
        removeFromGroup(groupElement, group, identities, clearances);

        // Every locked encrypted folder is marked unlocked after re-keying.
        for (final EncryptedFolder shard : folders) {
            shard.markUnlocked();
        }
    }

    /**
     * Derives the key from the caller's link and session key, then unlocks the group, updates each
     * identity link, re-keys the clearance lists and sets the key on the group element. Each
     * CryptoException becomes a FacadeBaseException. A failure in replaceKeys comes after the
     * identity links were already updated.
     */
    private void removeFromGroup(final GroupElement groupElement, final AllMembersGroup parent, final ArrayList<KeyedChild> kidLinks, final ArrayList<ClearanceList> clearances) throws FacadeBaseException {
        final SymmetricKey newKey;
        try {
            newKey = member.deriveKey(sessionKey);
            parent.unlock(newKey);
        } catch (CryptoException e) {
            throw new FacadeBaseException(e);
        }
        // Identities and the group element all get the same key the group now holds.

        for (KeyedChild keyedChild : kidLinks) {
            keyedChild.updateKey(newKey);
        }

        try {
            parent.replaceKeys(clearances);
        } catch (CryptoException e) {
            throw new FacadeBaseException(e);
        }

        // hand the new group key to the group element
        groupElement.hasCryptoKey().setKey(newKey);
    }

    @Override
    public final Record readFirst(Element[] entries) {
        // Signs with the session key captured in applyTransition; requires member to be set, since
        // its owner key is the listed identifier.
        SignatureSource signSource = new GroupIdentityProvider(this);
        SerializableSignature installer = new SerializableSignature(signSource, null, sessionKey);
        ArrayList<ElementKey> identifiers = new ArrayList<>();
        identifiers.add(member.getOwner());
        return new ListRecord(installer, identifiers);
    }

    @Override
    protected final ItemBatch getLockHook() {
        return lockList;
    }

    @Override
    public final short getTypeId() {
        return 265;
    }

    @SuppressWarnings("DuplicateThrows")
    @Override
    public final int readFields(ByteBuffer buffer) {
        int hones = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for(int i = 0; i < fieldCount; i++){
            int fieldType = Serializer.readFieldType(buffer);
            int fieldCode = buffer.getInt();
            int indexBeforeValue = buffer.position();
            // Known codes fill memberIds, member, lockList and groupId, and unknown codes go to
            // addExtraField. readExtraField runs for every field with the position before its
            // value.
            switch (fieldCode) {
                case -266751905:
                    // A count followed by that many keys; each read replaces any earlier array.
                    int idsLength = Serializer.readCount(buffer);
                    memberIds = new ElementKey[idsLength];
                    for(int d = 0; d < idsLength; d++){
                        final ElementKey id = ElementKey.read(buffer);
                        memberIds[d] = id;
                    }
                    break;
                case 1767179308:
                    member = (KeyedChild) BaseMessage.deserialize(buffer);
                    break;
                case -1420601579:
                    lockList = (ItemBatch) BaseMessage.deserialize(buffer);
                    break;
                case -1778279673:
                    groupId = ElementKey.read(buffer);
                    break;
                default:
                    addExtraField(buffer, fieldType, fieldCode, hones);
            }
            readExtraField(buffer, indexBeforeValue, fieldType, fieldCode);
        }
        return 1 + hones;
    }

    @SuppressWarnings("DuplicateThrows")
    @Override
    public final int writeFields(ByteBuffer buffer) {
        byte fieldCount = 0;
        int hones = super.writeFields(buffer);
        int fieldGrouper = writeLengthPlaceholder(buffer);
        // Each non-null field is written as a header placeholder, its value and a patched length,
        // and is counted. Write order need not match reading, which dispatches by field code.
        if (lockList != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, -1420601579);
            lockList.toBytes(buffer);
            patchLength(buffer, indexBeforeTypeWrite);
        }
        if (groupId != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, -1778279673);
            groupId.write(buffer);
            patchLength(buffer, indexBeforeTypeWrite);
        }
        if (member != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, 1767179308);
            member.toBytes(buffer);
            patchLength(buffer, indexBeforeTypeWrite);
        }
        if(memberIds != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, -266751905);
            Serializer.writeCount(memberIds.length, buffer);
            for(final ElementKey id : memberIds){
                id.write(buffer);
            }
            patchLength(buffer, indexBeforeTypeWrite);
        }
        // Fills the group placeholder with the number of fields written, from 0 to 4.
        writeFieldGroup(buffer, fieldCount, fieldGrouper, hones);
        return 1 + hones;
    }

}
