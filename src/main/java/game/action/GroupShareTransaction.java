/*
 * Adds a key to a company's welcome ids and aborts silently when the key is already there;
 * failures are flagged for wrapping. The static share requests a group's metadata with a
 * ShareListener. Once the company element arrives, that listener checks that the user is still an
 * admin and the friend not yet welcomed, and only then activates this transaction. Only the group
 * key is serialized.
 */
package game.action;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.CompanyElement;
import app.fault.SilentAbortException;
import app.meta.api.MetaProvider;
import app.queue.Transaction;
import app.transaction.LockSet;
import messaging.delivery.KeyedDelivery;

import java.nio.ByteBuffer;

public final class GroupShareTransaction extends Transaction {
    private ElementKey group;

    public GroupShareTransaction(final CompanyElement element, final ElementKey group) {
        super(element);
        this.group = group;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var element = (CompanyElement)lockSet.getEntries()[0];
        final var welcomed = element.addWelcomeId(group);
        if (!welcomed) {
            throw new SilentAbortException();
        }
    }

    @Override
    public final short getTypeId() {
        return 272;
    }

    /**
     * A null group makes no request. The listener later passes friend as the key to welcome, so
     * friend, not group, ends up in the welcome ids.
     */
    public static void share(MetaProvider provider, KeyedEntry group, ElementKey friend, ElementKey user) {
        if (group != null) {
            provider.requestMetaWithCallback(
                new KeyedDelivery(group),
                new KeyPair(group.getKey()),
                new ShareListener(user, friend));
        }
    }

    public GroupShareTransaction() {}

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
                // Uses the same field id as ItemAppendTransaction's item. Each class matches ids
                // only against its own fields.
                case 98629247:
                    group = ElementKey.readFrom(buffer);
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
        if (group != null) {
            count = 1;
            int start = beginField(buffer, 98629247);
            group.writeTo(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
