/*
 * Carries out a role member removal. addStages adds RoleMemberRemoveRule, which leaves memberIds
 * out when expanding the role and stores the caller's link in member. applyTransition sorts the
 * locked entries and checks that link. It then sets the role key from the link and session key,
 * rotates it and gives the rotated key to the locked identities and clearance lists, and marks
 * locked encrypted folders unlocked. memberIds drives the rule, the dependency keys and the
 * closing count on the role's slots.
 */
package app.group2;

import app.access.ElementKey;
import app.access.Privilege;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RemoveRoleMembersTransaction extends Transaction {

    /**
     * The caller's link (member id equal to getRootId()), set by the rule or deserialized; must be
     * flagged for removal.
     */
    KeyedChild member;
    private PrivateKey sessionKey;
    /**
     * Ids of members to remove; getDependencyKeys returns this same array.
     */
    ElementKey[] memberIds;
    /**
     * Key looked up in clearance lists; a list naming it is targeted.
     */
    ElementKey role;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(new RoleMemberRemoveRule(this));
    }

    @Override
    protected final boolean isRetryable() {
        return false;
    }

    @Override
    protected final Privilege[] toLevels(Element[] entries) {
        return new Privilege[]{Privilege.INVITE_MEMBERS};
    }

    @Override
    public final ElementKey[] getDependencyKeys() {
        return memberIds;
    }

    @Override
    protected final void applyTransition(final LockSet lockSet) throws FacadeBaseException {
        // Entry 0 is taken as the role; the loop then sorts the remaining entries by kind and
        // ignores other kinds.
        final KeyedNode role = (KeyedNode) lockSet.getEntries()[0];

        final ArrayList<KeyedChild> identities = new ArrayList<>();
        final ArrayList<ClearanceList> clearances = new ArrayList<>();
        final ArrayList<EncryptedFolder> folders = new ArrayList<>();
        for (int i = 1; i < lockSet.getEntries().length; i++) {
            Element entry1 = lockSet.getEntries()[i];
            if (entry1 instanceof KeyedChild) {
                identities.add((KeyedChild) entry1);
            } else if (entry1 instanceof ClearanceList) {
                clearances.add((ClearanceList) entry1);
            } else if (entry1 instanceof EncryptedFolder) {
                folders.add((EncryptedFolder) entry1);
            }
        }

        // The membership checks come after sorting but before any entry changes.
        if (member == null) {
            throw new FacadeException(new IllegalStateException("You are not member of this role and therefore can not delete role members"));
        } else if (!(member.isFlagged())) {
            throw new FacadeException(new IllegalStateException("You are not role administrator and therefore can not delete role members"));
        }

        // The role's key is first set from the caller's link and the session key; only then can it
        // be rotated.
        try {
            sessionKey = role.getSessionInfo().getEncryptionKeyValue();
            role.setKey(member.deriveKey(sessionKey));
        } catch (CryptoException e) {
            throw new FacadeBaseException(e);
        }
        // The rotated key, not the derived one, is what identities and clearance lists receive.
        SymmetricKey newKey = role.rotateKey();

        for (KeyedChild identity : identities)
            identity.updateKey(newKey);
        try {
            role.replaceKeys(clearances);
        } catch (CryptoException e) {
            throw new FacadeBaseException(e);
        }

        // Every locked encrypted folder is marked unlocked after re-keying.
        for (final EncryptedFolder shard : folders) {
            shard.markUnlocked();
        }

        role.getSlots().countPresent(memberIds);
    }

    @Override
    public final Record readFirst(Element[] entries) {
        // Signs with the session key captured in applyTransition; requires member to be set.
        SignatureSource signSource = new RoleIdentityProvider(this);
        SerializableSignature installer = new SerializableSignature(signSource, null, sessionKey);
        ArrayList<ElementKey> identifiers = new ArrayList<>();
        identifiers.add(member.getOwner());
        return new ListRecord(installer, identifiers);
    }

    @Override
    public final short getTypeId() {
        return 259;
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
            // Known codes fill memberIds, member and role, and unknown codes go to addExtraField;
            // readExtraField runs for every field.
            switch (fieldCode) {
                case 597496004:
                    int idsLength = Serializer.readCount(buffer);
                    memberIds = new ElementKey[idsLength];
                    for(int d = 0; d < idsLength; d++){
                        final ElementKey id = ElementKey.read(buffer);
                        memberIds[d] = id;
                    }
                    break;
                case 1767179308:
                    this.member = (KeyedChild) BaseMessage.deserialize(buffer);
                    break;
                case 1376864777:
                    role = ElementKey.read(buffer);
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
        // and is counted toward the group.
        if (member != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, 1767179308);
            member.toBytes(buffer);
            patchLength(buffer, indexBeforeTypeWrite);
        }
        if (role != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, 1376864777);
            role.write(buffer);
            patchLength(buffer, indexBeforeTypeWrite);
        }
        if(memberIds != null) {
            fieldCount++;
            int indexBeforeTypeWrite = writeHeaderPlaceholder(buffer, 597496004);
            Serializer.writeCount(memberIds.length, buffer);
            for(final ElementKey id : memberIds){
                id.write(buffer);
            }
            patchLength(buffer, indexBeforeTypeWrite);
        }
        writeFieldGroup(buffer, fieldCount, fieldGrouper, hones);
        return 1 + hones;
    }

}
