/*
 * Creates a new group element from parameters and generated key material, then adds it to the lock
 * set. It inserts the creator's admin auth key into the admin role's store and marks it confirmed.
 * It saves an ArrayMessage of the resulting state as the post-commit hook and a PairInvite as the
 * lock hook. On commit, when a session exists, the first relation in the response is taken out of
 * the header and handed to a new ConfirmTransaction before the base commit runs. readFirst
 * supplies context, paired with the room's transport, as the first record.
 */
package game.action;

import errors.ElementException;
import lombok.SneakyThrows;
import app.access.KeyedEntry;
import app.activity.PayloadRecord;
import app.activity.Record;
import app.codec2.Serializer;
import stream.transfer.ByteArrayDigestSource;
import app.crypto.KeyPair;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PublicKey;
import app.entity.Element;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.group.GroupElement;
import app.group.transaction.ConfirmTransaction;
import app.change.PairInvite;
import app.change.PairRelation;
import app.lock.ArrayMessage;
import app.lock.PairMessage;
import app.lock.ItemBatch;
import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import errors.ConnectionError;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import group.GroupSummary;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A Transaction for the creation of a new group.
 */
public class GroupCreateTransaction extends Transaction {
    /**
     * Only state, context and result are serialized. parameters, the key material, company, scope,
     * digestSource and confirmation exist only in this instance.
     */
    private ItemBatch result;
    private ArrayMessage state;
    private PairMessage context;
    private GroupSummary parameters;
    /**
     * The key generators are handed to the GroupElement constructor and are not serialized.
     */
    private KeyPairGeneratorThread keyGen;
    private KeyPairGeneratorThread backupKeyGen;
    private KeyPair adminLink;
    private KeyedEntry company;
    private PublicKey scope;
    private ByteArrayDigestSource digestSource;
    /**
     * Holds the confirm transaction started in applyCommit. It is not serialized.
     */
    private ConfirmTransaction confirmation;

    /**
     * Empty override, so this transaction contributes no stages to the list.
     */
    @Override
    protected final void addStages(ArrayList<TargetFinder> list) {
    }

    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition(LockSet lockSet) throws ConnectionError, FacadeBaseException {
        try {
            final var element =
                    new GroupElement(
                            lockSet,
                            parameters,
                            keyGen,
                            backupKeyGen,
                            adminLink,
                            session,
                            company,
                            scope,
                            digestSource);
            // The owner is set from the login name and rootId before the element joins the lock
            // set.
            element.setOwner(getLoginName(), rootId, element.getCreatedTime());

            lockSet.addElement(element);
            final var adminRole = element.requireAdminRole();
            final var header = adminRole.getStore();
            final var sessionInfo = element.getSessionInfo().getSuperRoom();
            // Derives the key from the element state through the header's transform. The state is
            // read again below for the ArrayMessage.
            final var key = header.applyTransform(element.fetchState());
            // The page returned here receives the new entry and is also passed to
            // ArrayMessage.createFrom.
            final var secondPage = header.splitIfFull(element, lockSet);
            final var adminAuthKey = secondPage.insertEntry(lockSet, header, key, sessionInfo, adminRole);
            // confirm auth key
            adminAuthKey.markConfirmed(adminRole.getStore());

            // ArrayMessage stored after success
            state = ArrayMessage.createFrom(adminRole, element.fetchState(), secondPage);
            final var invite = new PairInvite(
                    null, element.getOwner(),
                    sessionInfo.getOwner(), null,
                    adminAuthKey.getMemberId());
            result = new ItemBatch(invite);
        } catch (InvalidFileNameException invalidFileNameException) {
            // An invalid file name becomes an unchecked BaseRuntimeException rather than a
            // declared failure.
            throw new BaseRuntimeException(invalidFileNameException);
        } catch (CryptoException cryptoException) {
            throw new FacadeBaseException(cryptoException);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before aborting, so code higher up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new AbortException(e);
        }
    }

    @Override
    protected final ArrayMessage getPostCommitHook() {
        return state;
    }

    @Override
    public final ItemBatch getLockHook() {
        // Checked only when assertions are enabled. Otherwise result is returned even if it is
        // empty or null.
        assert result.hasItems();
        return result;
    }

    @Override
    public final void applyCommit(final MetaManager metaManager, final MetaTransactionResponse response, final NotificationListener listener) {
        // hand the first relation to a separate confirm transaction
        if (session != null) {
            // Requires at least one item in the response header.
            final var rel = response.header.getItems()[0];
            // Clearing the items leaves the relation only to the confirm transaction, so the base
            // commit sees an empty array.
            response.header.setItems(new PairRelation[0]);
            confirmation = new ConfirmTransaction(
                    session.getRoom(),
                    rel.getResultNode(),
                    rel.getNeighborOf(rel.getResultNode()));
            confirmation.activate();
        }
        // Runs whether or not a session was present, after any header change above.
        super.applyCommit(metaManager, response, listener);
    }

    @Override
    public final Record readFirst(final Element[] others) {
        // Wraps context with the transport of the session's room. The others argument is not used.
        return new PayloadRecord(context, session.getRoom().getTransport());
    }

    @Override
    public final short getTypeId() {
        return 174;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            // each field: length, id, payload
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case -1422235900:
                    state = (ArrayMessage) BaseMessage.deserialize(buffer);
                    break;
                case -785948845:
                    result = (ItemBatch) BaseMessage.deserialize(buffer);
                    break;
                case 1820421855:
                    context = (PairMessage) BaseMessage.deserialize(buffer);
                    break;
                default:
                    readUnknownField(buffer, length, fieldId, level);
                    break;
            }
            finishField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        byte count = 0;
        int countPosition = reserveFieldCount(buffer);
        // Written as state, context, result. readFields matches by id, so the order has no meaning
        // on read.
        if (state != null) {
            count = 1;
            int start = beginField(buffer, -1422235900);
            state.toBytes(buffer);
            endField(buffer, start);
        }
        if (context != null) {
            count++;
            int start = beginField(buffer, 1820421855);
            context.toBytes(buffer);
            endField(buffer, start);
        }
        if (result != null) {
            count++;
            int start = beginField(buffer, -785948845);
            result.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
