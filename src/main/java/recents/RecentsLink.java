/*
 * A link between an own key and a peer key, encoded as a type byte, the own key and, for type 2
 * only, the peer key. Type 4 means the peer key equals the own key, so decoding restores peerKey
 * from ownKey; type 3 carries no peer key. Equality and hashing use only ownKey. The partition key
 * comes from ownKey for type 4 and from peerKey otherwise.
 */
package recents;

import app.access.CodeSets;
import app.access.ElementKey;
import app.common.PartitionKeyed;

import java.nio.ByteBuffer;

public class RecentsLink implements PartitionKeyed, Cloneable {

    private ElementKey ownKey;
    private ElementKey peerKey;
    // 2: peer key written separately, 3: no peer key, 4: peer key equals own key
    private byte type;

    public Object clone() {
        return copy();
    }

    /**
     * The arguments are swapped on storage: who becomes peerKey and whom becomes ownKey, so equal
     * arguments give type 4 and distinct ones give type 2.
     */
    public RecentsLink(ElementKey who, ElementKey whom) {
        assert who != null;
        assert whom != null;
        assert whom.matchesAnyType(CodeSets.codeSetF) : whom;
        peerKey = who;
        ownKey = whom;
        type = who.equals(whom) ? (byte) 4 : (byte) 2;
    }

    private RecentsLink(ByteBuffer in) {
        type = in.get();
        ownKey = ElementKey.read(in);
        switch (type) {
            case 3:
                break;
            case 2:
                peerKey = ElementKey.read(in);
                break;
            case 4:
                peerKey = ownKey;
                break;
            default:
                // Any other type byte aborts decoding and leaves the buffer partly read.
                throw new RuntimeException("Unknown type: " + type);
        }
    }

    public final void writeTo(ByteBuffer out) {
        out.put(type);
        ownKey.write(out);
        switch (type) {
            case 3:
                break;
            case 2:
                peerKey.write(out);
                break;
            case 4:
                break;
            default:
                throw new RuntimeException();
        }
    }

    public boolean equals(final Object obj) {
        return ((obj instanceof RecentsLink) && ((RecentsLink) obj).ownKey.equals(ownKey));
    }

    public int hashCode() {
        return ownKey.hashCode();
    }

    public static RecentsLink readFrom(ByteBuffer in) {
        return new RecentsLink(in);
    }

    private RecentsLink copy() {
        try {
            return (RecentsLink) super.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }
    }

    public String toString() {
        return "Link[" + type + ", ik = " + ownKey + ", uk = " + peerKey + "]";
    }

    @Override
    public final short getPartitionKey() {
        assert type != 3;
        return (type == 4 ? ownKey : peerKey).getPartitionKey();
    }

}
