/*
 * Request entry that RecentsSubmitterImpl sends to upload links bracketed by a start and an end
 * marker, with each field preceded on the wire by a presence byte. The constructor that takes
 * links builds the outgoing form. The ByteBuffer constructor and toBytes must keep the order start
 * marker, links, end marker. Type 6 selects this class in TypeFactory, and the entry goes to
 * PartitionKey.ZERO rather than being broadcast. As a RecentsResetListener it records a ResetEntry
 * on onReset.
 */
package entries;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.lock.request.Signature2;
import recents.RecentsLink;
import recents.RecentsResetListener;

import java.nio.ByteBuffer;

public class LinksResetEntry extends EntryMessage implements RecentsResetListener {

    private Signature2 startMarker;
    private RecentsLink[] links;
    private Signature2 endMarker;
    /**
     * Set only by onReset and not part of the encoded form.
     */
    private ResetEntry resetEntry;


    /**
     * Both markers reference the single object returned by sessionKey.copy(), so they encode
     * identically; sessionKey must be non-null, while a null links array is encoded as absent.
     */
    public LinksResetEntry(RecentsLink[] links, Signature2 sessionKey) {
        this.links = links;
        this.startMarker = sessionKey.copy();
        this.endMarker = startMarker;
    }

    @Override
    public final byte getType() {
        return 6;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void onReset() {
        resetEntry = new ResetEntry();
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    public LinksResetEntry(ByteBuffer in) {
        super(in);
        assert in != null;
        if (in.get() == 0) {
            this.startMarker = null;
        } else {
            this.startMarker = Signature2.read(in);
        }
        if (in.get() == 0) {
            this.links = null;
        } else {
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
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        assert out != null;
        if (this.startMarker == null) {
            out.put((byte) 0);
        } else {
            out.put((byte) 1);
            this.startMarker.write(out);
        }
        // Each link writes its type byte and its own key, and adds the peer key only for type 2.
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
    }

    @Override
    public String toString() {
        String ss = super.toString();
        ss += "\t\taaaSignatureStartMarker: " + this.startMarker + "\n";
        if (this.links != null) {
            ss += "\t\tLink[" + this.links.length + "]:\n";
            for (final RecentsLink link : this.links) {
                ss += "\t\t\tvar2: " + link + "\n";
            }
        }
        ss += "\t\tzzzSignatureEndMarker: " + this.endMarker + "\n";
        return ss;
    }
}
