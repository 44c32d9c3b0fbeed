/*
 * Message element of type 95 holding one optional PairRelation, which handle passes to a
 * SingleItemListener. The wire form is a presence byte followed, when it is 1, by the relation,
 * and the buffer constructor reads that form back.
 */
package app.relation;

import app.change.PairRelation;
import app.serial.reader.BaseMessage;
import net.zalvilix.SingleItemListener;

import java.nio.ByteBuffer;

public class RelationItem extends BaseElement {

    private PairRelation relation;
    
    public RelationItem(PairRelation relation) {
        this.relation = relation;
    }

    @Override
    public final void handle(Object listener) {
        ((SingleItemListener)listener).onSingleItem(this.relation);
    }

    @Override
    public final byte getType() {
        return 95;
    }

    public RelationItem(ByteBuffer buffer) {
        super(buffer);
        assert null != buffer;

        // Only 0 means absent; any other byte leads to deserializing a relation.
        if (buffer.get() == 0) {
            this.relation = null;
        } else {
            this.relation = (PairRelation)BaseMessage.deserialize(buffer);
        }

    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert null != buffer;

        if (this.relation == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            this.relation.toBytes(buffer);
        }

    }

    @Override
    public String toString() {
        String text = super.toString();
        text = new StringBuilder(String.valueOf(text)).append("\t\trelation0: ").append(this.relation).append("\n").toString();
        return text;
    }

}
