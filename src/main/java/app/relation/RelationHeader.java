/*
 * Request record of type 74 carrying a start and an end signature marker; it is not broadcast and
 * uses partition key ZERO. Replies are decoded as RelationList, and errors with code 2401 as
 * SignatureTypeMessage. As an ItemsListener, it keeps the received relations in a RelationList.
 */
package app.relation;

import app.change.PairRelation;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import net.zalvilix.ItemsListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class RelationHeader extends BaseRecord implements ItemsListener {

    private Signature2 startMarker;
    private RelationList relations;
    private Signature2 endMarker;
    
    public RelationHeader(Signature2 signature) {
        // Both markers point to one copy, so the start and end markers serialize identically.
        this.startMarker = signature.copy();
        this.endMarker = this.startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new RelationList(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // The absolute getShort peeks at the code without moving the position, so the chosen error
        // type reads the buffer from the code onward.
        return 2401 == buffer.getShort(buffer.position()) ? new SignatureTypeMessage(buffer) : super.readError(buffer);
    }

    @Override
    public final byte getType() {
        return 74;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void onItems(PairRelation[] items) {
        this.relations = new RelationList(items);
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert null != buffer;

        // Each marker is preceded by a presence byte: 0 for null, or 1 followed by the marker,
        // with start before end.
        if (this.startMarker == null) {
            buffer.put((byte)0);
        } else {
            buffer.put((byte)1);
            this.startMarker.write(buffer);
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
        text = new StringBuilder(String.valueOf(text)).append("\t\taaaSignatureStartMarker: ").append(this.startMarker).append("\n").toString();
        text = new StringBuilder(String.valueOf(text)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return text;
    }

}
