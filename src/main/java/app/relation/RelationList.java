/*
 * Message element of type 75 carrying an array of PairRelation, which handle passes to an
 * ItemsListener. The wire form is a presence byte, then a count and each relation in order. The
 * buffer constructor mirrors toBytes, so a null array and an empty one stay distinct.
 */
package app.relation;

import app.change.PairRelation;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import net.zalvilix.ItemsListener;

import java.nio.ByteBuffer;

public class RelationList extends BaseElement {

    private PairRelation[] relations;
    
    public RelationList(PairRelation[] relations) {
        this.relations = relations;
    }

    @Override
    public final void handle(Object listener) {
        ((ItemsListener)listener).onItems(this.relations);
    }

    @Override
    public final byte getType() {
        return 75;
    }

    public RelationList(ByteBuffer buffer) {
        super(buffer);
        assert null != buffer;

        // A 0 byte restores null; otherwise the count sizes the array and that many relations are
        // deserialized in order.
        if (buffer.get() == 0) {
            this.relations = null;
        } else {
            int count = Serializer.readCount(buffer);
            this.relations = new PairRelation[count];

            for(int i = 0; i < count; ++i) {
                this.relations[i] = (PairRelation)BaseMessage.deserialize(buffer);
            }
        }

    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert null != buffer;

        if (this.relations == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            // For example, two relations write 1, the count 2, then each relation's bytes; an
            // empty array writes 1 and a count of 0.
            Serializer.writeCount(this.relations.length, buffer);
            PairRelation[] items = this.relations;
            int length = items.length;

            for(int i = 0; i < length; ++i) {
                PairRelation relation = items[i];
                relation.toBytes(buffer);
            }
        }

    }

    @Override
    public String toString() {
        String text = super.toString();
        // A null array adds nothing after the base text.
        if (this.relations != null) {
            text = new StringBuilder(String.valueOf(text)).append("\t\tRelation[").append(this.relations.length).append("]:\n").toString();

            for (PairRelation relation : this.relations) {
                text = new StringBuilder(String.valueOf(text)).append("\t\t\tvar2: ").append(relation).append("\n").toString();
            }
        }

        return text;
    }

}
