/*
 * Records a legacy mapping from groupId to target on the GroupRoom that is first in the lock set.
 * On success it prepares an ItemBatch holding a confirmed NodeLink for rootId and groupId, which
 * getLockHook exposes. Completion listeners are collected in a CompositeListener rather than
 * replacing one another. Only result goes through readFields and writeFields; groupId and target
 * are not written.
 */
package game.action;

import app.access.ElementKey;
import app.change.NodeLink;
import app.change.PairStatus;
import clearance2.GroupRoom;
import app.codec2.Serializer;
import app.event.CompositeListener;
import app.event.Listener;
import app.fault.FacadeBaseException;
import app.lock.ItemBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.Collections;

public class AddLegacyMappingTransaction extends Transaction {
    private static final Logger logger = LoggerFactory.getLogger(AddLegacyMappingTransaction.class);
    /**
     * Holds every listener passed to setCompletionCallback, in call order. A later call keeps the
     * earlier ones.
     */
    private CompositeListener listeners = new CompositeListener();
    private ElementKey groupId;
    private ElementKey target;
    /**
     * Null until applyTransition succeeds or readFields restores it. writeFields skips the field
     * while it is null.
     */
    private ItemBatch result;

    @Override
    public final void setCompletionCallback(final Listener listener) {
        // This appends a single listener to members.
        Collections.addAll(listeners.listeners, listener);
    }

    @Override
    protected final void applyTransition(final LockSet lockSet) throws FacadeBaseException {
        final var group = (GroupRoom)lockSet.getEntries()[0];
        // Any exception from addLegacyMapping, unchecked ones included, is wrapped in FacadeBaseException.
        // result then stays unset.
        try {
            group.addLegacyMapping(groupId, target);
            // notify confirmation
            result = new ItemBatch(new NodeLink(rootId, null, groupId, "", PairStatus.CONFIRMED));
        } catch (Exception e) {
            throw new FacadeBaseException(e);
        }
    }

    @Override
    protected final ItemBatch getLockHook() {
        // May be null when the transition threw or has not run.
        return result;
    }

    @Override
    public final short getTypeId() {
        return 292;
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
                // Must match the constant used in writeFields, or result will not survive a
                // write-then-read round trip.
                case -1420601579:
                    result = (ItemBatch) BaseMessage.deserialize(buffer);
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
        if (result != null) {
            count = 1;
            int start = beginField(buffer, -1420601579);
            result.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
