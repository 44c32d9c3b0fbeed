/*
 * Broadcast request record of type 94 that carries a NodeLink between a start and an end signature
 * marker, with partition key ZERO. Replies are decoded as RelationItem and kept, through
 * onSingleItem, as a new RelationItem. readError maps codes 1818, 1825 and 2401 to their own
 * exception types. Serialization writes the start marker, the NodeLink and the end marker, each
 * behind a presence byte.
 */
package app.relation;

import app.change.NodeLink;
import app.change.PairRelation;
import app.change.RelationConflict;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import messages4.MemberCountError;
import net.zalvilix.SingleItemListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class RelationUpdate extends BaseRecord implements SingleItemListener {

    private Signature2 startMarker;
    private RelationItem relationUpdate;
    private NodeLink relationUpdate1;
    private Signature2 endMarker;
    
    public RelationUpdate(NodeLink relationUpdate1, Signature2 start) {
        this.relationUpdate1 = relationUpdate1;
        // The start marker is copied and shared as the end marker, so both serialize the same.
        this.startMarker = start.copy();
        this.endMarker = this.startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new RelationItem(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // Read with an absolute get, so the position stays at the code for whichever constructor
        // is chosen.
        short code = buffer.getShort(buffer.position());
        // Codes not listed fall back to the base record's error reading.
        return 1818 == code ? new RelationConflict(buffer) : (1825 == code ? new MemberCountError(buffer) : (2401 == code ? new SignatureTypeMessage(buffer) : super.readError(buffer)));
    }

    @Override
    public final byte getType() {
        return 94;
    }

    @Override
    public final boolean isBroadcast() {
        return true;
    }

    @Override
    public final void onSingleItem(PairRelation tracker) {
        this.relationUpdate = new RelationItem(tracker);
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert null != buffer;

        if (this.startMarker == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            this.startMarker.write(buffer);
        }

        // A null NodeLink writes one 0 byte; otherwise it writes 1 and the link's own bytes,
        // keeping the three fields in a fixed order for the reader.
        if (this.relationUpdate1 == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            this.relationUpdate1.toBytes(buffer);
        }

        if (this.endMarker == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            this.endMarker.write(buffer);
        }

    }

    @Override
    public String toString() {
        String text = super.toString();
        // Lists both markers and the link, each on its own tabbed line.
        text = new StringBuilder(String.valueOf(text)).append("\t\taaaSignatureStartMarker: ").append(this.startMarker).append("\n").toString();
        text = new StringBuilder(String.valueOf(text)).append("\t\trelationupdate1: ").append(this.relationUpdate1).append("\n").toString();
        text = new StringBuilder(String.valueOf(text)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return text;
    }

}
