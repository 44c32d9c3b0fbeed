/*
 * Transaction that writes a batch of named attribute values into the extras of the first locked
 * entry, stamped with the revision of a SubsetFilter context, and then prunes those extras by the
 * context's ids. The context also joins the lock stages. None of its own fields are serialized:
 * writeFields emits a count of zero and readFields hands every tag to readUnknownField.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity2.BaseEntry;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import wire.Value2;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AttributeBatchTransaction extends Transaction {
    private String[] attributeNames;
    private Value2[] attributeValues;
    private SubsetFilter context;

    /**
     * The context is appended after the superclass's stages in the list.
     */
    public final void addStages(ArrayList<TargetFinder> paramArrayList) {
        super.addStages(paramArrayList);
        paramArrayList.add(this.context);
    }

    protected final void applyTransition(LockSet paramLockSet) {
        BaseEntry pe = (BaseEntry) paramLockSet.getEntries()[0];
        // Names and values are paired by index, so attributeValues must be at least as long as
        // attributeNames, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < this.attributeNames.length; i++) {
            pe.addExtra(this.attributeNames[i], this.attributeValues[i], this.context.getRevision());
        }
        // Superseded entries outside the context's ranges are pruned only after every attribute is
        // in place.
        pe.getExtras().prune(this.context.getIds());
    }

    public final short getTypeId() {
        return 220;
    }

    /**
     * Has no tags of its own: each field body goes to readUnknownField and then readExtraField,
     * and the result is the superclass's plus one.
     */
    public final int readFields(ByteBuffer paramByteBuffer) {
        int c = super.readFields(paramByteBuffer);
        byte fields = paramByteBuffer.get();
        for (int i = 0; i < fields; i++) {
            int wireType = Serializer.readWireType(paramByteBuffer);
            int leftFrame = paramByteBuffer.getInt();

            int frameBytes = paramByteBuffer.position();
            readUnknownField(paramByteBuffer, wireType, leftFrame, c);
            readExtraField(paramByteBuffer, frameBytes, wireType, leftFrame);
        }
        return c + 1;
    }

    public final int writeFields(ByteBuffer bb) {
        int totalBytes = super.writeFields(bb);
        byte count = 0;

        int fieldCountPos = writeLengthPlaceholder(bb);
        writeFieldGroup(bb, count, fieldCountPos, totalBytes);
        return totalBytes + 1;
    }
}
