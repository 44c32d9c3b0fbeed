/*
 * Adds a keyed entry to a GroupRoom's pending clearance list, creating the list or its entries
 * array when either is missing. The add goes through ArrayUtils.addIfAbsent. An unchanged length
 * is taken to mean the entry was already present, which aborts the transition silently so nothing
 * is committed. Only item is serialized.
 */
package game.action;

import app.access.KeyedEntry;
import clearance2.ClearanceList;
import clearance2.GroupRoom;
import app.codec2.Serializer;
import app.fault.SilentAbortException;
import app.queue.Transaction;
import app.transaction.LockSet;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

public final class ItemAppendTransaction extends Transaction {
    private KeyedEntry item;

    public ItemAppendTransaction(final GroupRoom group, final KeyedEntry item) {
        super(group);
        this.item = item;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(LockSet lockSet) throws SilentAbortException {
        final var group = (GroupRoom)lockSet.getEntries()[0];
        var pendingList = group.getPendingList();
        if (pendingList == null) {
            // create new
            pendingList = new ClearanceList();
            group.setPendingList(pendingList);
        }
        // A list can exist with null entries. Normalizing them to an empty array lets their length
        // be read below.
        if (pendingList.entries == null) {
            pendingList.entries = new KeyedEntry[0];
        }
        // Captured before the add so the new length can be compared against it.
        final int previousLength = pendingList.entries.length;
        // The destination array has one slot more than the current entries, room for exactly one
        // new item. Example: with 2 entries a 3-slot array is offered, and a returned length of 2
        // means nothing was added, so the transition aborts.
        pendingList.entries = ArrayUtils.addIfAbsent(pendingList.entries, item, new KeyedEntry[pendingList.entries.length + 1]);
        if (previousLength == pendingList.entries.length) {
            // no need to commit
            throw new SilentAbortException();
        }
    }

    @Override
    public final short getTypeId() {
        return 274;
    }

    public ItemAppendTransaction() {}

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
                case 98629247:
                    item = KeyedEntry.read(buffer);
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
        // item is written only when non-null. A reader leaves it null when the field is absent.
        if (item != null) {
            count = 1;
            int start = beginField(buffer, 98629247);
            item.write(buffer);
            endField(buffer, start);
        }
        writeFieldGroup(buffer, count, countPosition, level);
        return level + 1;
    }
}
