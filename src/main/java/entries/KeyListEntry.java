/*
 * Response entry carrying two optional arrays of element keys, each encoded as a presence byte,
 * then a count and that many keys. Decoding and encoding use the same order, keysA then keysB,
 * after the ResponseMessage header. Handling passes both arrays, in that order, to a
 * RecentsKeysListener's onKeys. Type code 3 is what TypeFactory maps to this class.
 */
package entries;

import app.access.ElementKey;
import app.codec2.Serializer;
import recents.RecentsKeysListener;

import java.nio.ByteBuffer;

public class KeyListEntry extends EntryResponse {

    private ElementKey[] keysA;
    private ElementKey[] keysB;


    /**
     * Stores the given arrays by reference; the first becomes keysA and reaches onKeys as its
     * first argument.
     */
    public KeyListEntry(ElementKey[] crawded, ElementKey[] uncrawled) {
        this.keysA = crawded;
        this.keysB = uncrawled;
    }

    @Override
    public final void handle(Object handler) {
        ((RecentsKeysListener) handler).onKeys(keysA, keysB);
    }

    @Override
    public final byte getType() {
        return 3;
    }

    public KeyListEntry(ByteBuffer in) {
        super(in);
        assert in != null;
        // Zero means the array is absent; a present array with count zero decodes to an empty
        // array, not null.
        if (in.get() == 0) {
            this.keysA = null;
        } else {
            final int count = Serializer.readCount(in);
            this.keysA = new ElementKey[count];
            for (int i = 0; i < count; i++) {
                final ElementKey key = ElementKey.read(in);
                this.keysA[i] = key;
            }
        }
        if (in.get() == 0) {
            this.keysB = null;
        } else {
            final int count = Serializer.readCount(in);
            this.keysB = new ElementKey[count];
            for (int i = 0; i < count; i++) {
                final ElementKey key = ElementKey.read(in);
                this.keysB[i] = key;
            }
        }
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        assert out != null;
        if (this.keysA == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            // The count comes before the keys; for three keys this writes 1, then the count 3,
            // then three encoded keys.
            Serializer.writeCount(this.keysA.length, out);
            final ElementKey[] keys = this.keysA;
            final int length = this.keysA.length;
            for (int i = 0; i < length; i++) {
                final ElementKey key = keys[i];
                key.write(out);
            }
        }
        if (this.keysB == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            Serializer.writeCount(this.keysB.length, out);
            final ElementKey[] keys = this.keysB;
            final int length = this.keysB.length;
            for (int i = 0; i < length; i++) {
                final ElementKey key = keys[i];
                key.write(out);
            }
        }
    }

    @Override
    public String toString() {
        // Null arrays add nothing, and each key gets its own line.
        String ss = super.toString();
        if (this.keysA != null) {
            ss += "\t\tElementKey[" + this.keysA.length + "]:\n";
            for (final ElementKey key : this.keysA) {
                ss += "\t\t\tvar4: " + key + "\n";
            }
        }
        if (this.keysB != null) {
            ss += "\t\tElementKey[" + this.keysB.length + "]:\n";
            for (final ElementKey key : this.keysB) {
                ss += "\t\t\tvar5: " + key + "\n";
            }
        }
        return ss;
    }
}
