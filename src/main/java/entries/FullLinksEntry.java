/*
 * Request entry carrying two start markers, an array of links and two end markers, each preceded
 * on the wire by a presence byte (0 for null, 1 for present). The ByteBuffer constructor and
 * toBytes read and write the fields in the same order after the RoutedMessage header, so the two
 * must change together. Type code 4 routes decoding here through TypeFactory, and the entry goes
 * to PartitionKey.ZERO rather than being broadcast. As a RecentsClearListener it records a
 * ClearEntry when onClear is called.
 */
package entries;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.lock.request.Signature2;
import recents.RecentsClearListener;
import recents.RecentsLink;

import java.nio.ByteBuffer;

public class FullLinksEntry extends EntryMessage implements RecentsClearListener {

    private Signature2 startMarkerA;
    private Signature2 startMarkerB;
    private RecentsLink[] links;
    private Signature2 endMarker;
    private Signature2 lastMarker;
    /**
     * Set only by onClear; it is neither encoded nor decoded, so it does not survive a round trip
     * through toBytes.
     */
    private ClearEntry clearEntry;

    @Override
    public final byte getType() {
        // Must match the case 4 in TypeFactory.create that constructs this class.
        return 4;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void onClear() {
        clearEntry = new ClearEntry();
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    public FullLinksEntry(ByteBuffer in) {
        super(in);
        assert in != null;
        // Any nonzero presence byte counts as present, while toBytes always writes exactly 1.
        if (in.get() == 0) {
            this.startMarkerA = null;
        } else {
            this.startMarkerA = Signature2.read(in);
        }
        if (in.get() == 0) {
            this.startMarkerB = null;
        } else {
            this.startMarkerB = Signature2.read(in);
        }
        if (in.get() == 0) {
            this.links = null;
        } else {
            // A count followed by that many links; for example, count 2 reads two RecentsLink
            // records, each starting with its own type byte.
            final int count = Serializer.readCount(in);
            this.links = new RecentsLink[count];
            for (int i = 0; i < count; i++) {
                final RecentsLink link = RecentsLink.readFrom(in);
                this.links[i] = link;
            }
        }
        if (in.get() == 0) {
            this.endMarker = null;
        } else {
            this.endMarker = Signature2.read(in);
        }
        if (in.get() == 0) {
            this.lastMarker = null;
        } else {
            this.lastMarker = Signature2.read(in);
        }
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        assert out != null;
        if (this.startMarkerA == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.startMarkerA.write(out);
        }
        if (this.startMarkerB == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.startMarkerB.write(out);
        }
        // A null array and an empty one differ on the wire: null writes the single byte 0, while
        // empty writes 1 and a count of zero.
        if (this.links == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            Serializer.writeCount(this.links.length, out);
            final RecentsLink[] linkArray = this.links;
            final int length = this.links.length;
            for (int i = 0; i < length; i++) {
                final RecentsLink link = linkArray[i];
                link.writeTo(out);
            }
        }
        if (this.endMarker == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.endMarker.write(out);
        }
        if (this.lastMarker == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.lastMarker.write(out);
        }
    }

    @Override
    public String toString() {
        // Markers print even when null, but the link block is left out entirely for a null array.
        String ss = super.toString();
        ss += "\t\taaaaSignatureStartMarker: " + this.startMarkerA + "\n";
        ss += "\t\taaaSignatureStartMarker: " + this.startMarkerB + "\n";
        if (this.links != null) {
            ss += "\t\tLink[" + this.links.length + "]:\n";
            for (final RecentsLink link : this.links) {
                ss += "\t\t\tvar2: " + link + "\n";
            }
        }
        ss += "\t\tzzzSignatureEndMarker: " + this.endMarker + "\n";
        ss += "\t\tzzzzSignatureEndMarker: " + this.lastMarker + "\n";
        return ss;
    }
}
