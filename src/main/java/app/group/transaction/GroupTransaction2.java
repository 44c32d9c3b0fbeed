package app.group.transaction;

import errors.ElementException;
import lombok.SneakyThrows;
import app.access.ElementKey;
import app.activity.MarkerRecord;
import app.activity.Record;
import errors.ConnectionError;
import app.change.PairInvite;
import app.change.PairRelation;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity.SessionContext;
import app.entity2.SecureElement;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.group.AuthKey;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.lock.ArrayMessage;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import app.protocol.CryptoException;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.security.KeysetName;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import message2.NamedState;
import app.transaction.LockSet;
import group.GroupSummary;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;

public class GroupTransaction2 extends Transaction {

    static final boolean assertionsDisabled = !GroupTransaction2.class.desiredAssertionStatus();
    private ConfirmTransaction confirmation;

    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition(LockSet lockSet) throws ConnectionError, FacadeBaseException {
        try {
            GroupElement groupElement = new GroupElement(lockSet, this.groupSummary, this.keyGen, this.backupKeyGen, this.adminLink, this.requireState, this.session);
            if (groupElement.isInGroup()) {
                groupElement.getGroupRoles().setFixedKey(groupElement.requireAdminRole(), this.forceCommit);
            } else {
                groupElement.applyState(this.lockRequest, this.forceCommit);
            }
            groupElement.setOwner(getLoginName(), this.rootId, groupElement.getCreatedTime());
            lockSet.addElement(groupElement);
            Role role = groupElement.requireAdminRole();
            BTreeHeader groupStore = role.getStore();
            SecureElement secureElement = groupElement.getSessionInfo().getSuperRoom();
            SymmetricKey symmetricKey = groupStore.applyTransform(groupElement.fetchState());
            EntryPage entryPage = groupStore.splitIfFull(groupElement, lockSet);
            AuthKey authKey = entryPage.insertEntry(lockSet, groupStore, symmetricKey, secureElement, role);
            authKey.markConfirmed(role.getStore());
            this.response = ArrayMessage.createFrom(role, groupElement.fetchState(), entryPage);
            PairInvite pairInvite = new PairInvite(null, groupElement.getOwner(), secureElement.getOwner(), null, authKey.getMemberId());
            this.batch = new ItemBatch(pairInvite);
            if (this.requireState || groupElement.isInGroup()) {
                this.state = new NamedState(groupElement.getOwner(), getLoginName().getId());
            }

        } catch (InvalidFileNameException e) {
            throw new BaseRuntimeException(e);
        } catch (CryptoException e) {
            throw new FacadeBaseException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AbortException(e);
        }
    }

    @Override
    protected final ArrayMessage getPostCommitHook() {
        return this.response;
    }

    @Override
    public final app.lock.BaseMessage getPreCommitHook() {
        return this.state;
    }

    @Override
    public final ItemBatch getLockHook() {
        if (!assertionsDisabled && !this.batch.hasItems()) {
            throw new AssertionError();
        }
        return this.batch;
    }

    @Override
    public final void applyCommit(MetaManager metaManager, MetaTransactionResponse metaTransactionResponse, NotificationListener notificationListener) {
        SessionContext session = this.session;
        if (session != null) {
            PairRelation pairRelation = metaTransactionResponse.header.getItems()[0];
            metaTransactionResponse.header.setItems(new PairRelation[0]);
            this.confirmation = new ConfirmTransaction(session.getRoom(), pairRelation.getResultNode(), pairRelation.getNeighborOf(pairRelation.getResultNode()));
            this.confirmation.activate();
        }
        super.applyCommit(metaManager, metaTransactionResponse, notificationListener);
    }

    @Override
    public final Record readFirst(Element[] elements) {
        return new MarkerRecord(new SerializableSignature(new OwnerAccessor(this), null, this.signature));
    }


    ElementKey groupKey;
    private ArrayMessage response;
    private NamedState state;
    private ItemBatch batch;
    private PrivateKey signature;
    private boolean forceCommit;
    private boolean requireState;
    private KeysetName lockRequest;
    private GroupSummary groupSummary;
    private KeyPair adminLink;

    private KeyPairGeneratorThread keyGen;


    private KeyPairGeneratorThread backupKeyGen;

    @Override
    public final short getTypeId() {
        return 173;
    }
    @Override
    public final int readFields(ByteBuffer buf) {
        int level = super.readFields(buf);
        byte fieldCount = buf.get();
        for(int i = 0; i < fieldCount; i++) {
            int size = Serializer.readFieldSize(buf);
            int fieldId = buf.getInt();
            int start = buf.position();
            switch(fieldId) {
                case -1422235900:
                    this.response = (ArrayMessage)BaseMessage.deserialize(buf);
                    break;
                case -980017608:
                    this.signature = PrivateKey.decode(buf);
                    break;
                case -785948845:
                    this.batch = (ItemBatch)BaseMessage.deserialize(buf);
                    break;
                case -408302883:
                    this.state = (NamedState)BaseMessage.deserialize(buf);
                    break;
                case 506342240:
                    this.groupKey = ElementKey.read(buf);
                    break;
                default:
                    this.readUnknownField(buf, size, fieldId, level);
            }

            this.readExtraField(buf, start, size, fieldId);
        }

        return level + 1;
    }
    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPos = reserveFieldCount(buffer);
        int fieldPos;
        if(this.response != null) {
            count = 1;
            fieldPos = beginField(buffer, -1422235900);
            this.response.toBytes(buffer);
            endField(buffer, fieldPos);
        }

        if(this.batch != null) {
            ++count;
            fieldPos = beginField(buffer, -785948845);
            this.batch.toBytes(buffer);
            endField(buffer, fieldPos);
        }

        if(this.groupKey != null) {
            ++count;
            fieldPos = beginField(buffer, 506342240);
            this.groupKey.write(buffer);
            endField(buffer, fieldPos);
        }

        if(this.signature != null) {
            ++count;
            fieldPos = beginField(buffer, -980017608);
            this.signature.writeTo(buffer);
            endField(buffer, fieldPos);
        }

        if(this.state != null) {
            ++count;
            fieldPos = beginField(buffer, -408302883);
            this.state.toBytes(buffer);
            endField(buffer, fieldPos);
        }

        writeFieldGroup(buffer, count, countPos, level);
        return level + 1;
    }
}
