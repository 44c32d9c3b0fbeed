/*
 * Request entry carrying an optional element key and an int, sent to PartitionKey.ZERO; type code
 * 2 maps to it in TypeFactory. As a RecentsKeysListener it turns the two key arrays it receives
 * into a KeyListEntry.
 */
package entries;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.common.PartitionKey;
import recents.RecentsKeysListener;

import java.nio.ByteBuffer;

public class ValueEntry extends EntryMessage implements RecentsKeysListener {

    private ElementKey elementKey;
    private int value;
    private KeyListEntry keyLists;


    @Override
    public final byte getType() {
        return 2;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void onKeys(ElementKey[] uncrawded, ElementKey[] crawled) {
        // Arguments pass through in order: the first becomes keysA and the second keysB.
        keyLists = new KeyListEntry(uncrawded, crawled);
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    public ValueEntry(ByteBuffer in) {
        super(in);
        assert in != null;
        if (in.get() == 0) {
            this.elementKey = null;
        } else {
            this.elementKey = ElementKey.read(in);
        }
        // The int is always written after the optional key and has no presence byte of its own.
        this.value = Serializer.readInt(in);
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        assert out != null;
        if (this.elementKey == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.elementKey.write(out);
        }
        Serializer.writeInt(this.value, out);
    }

    @Override
    public String toString() {
        String ss = super.toString();
        ss += "\t\telementkey1: " + this.elementKey + "\n";
        ss += "\t\tint2: " + this.value + "\n";
        return ss;
    }
}
