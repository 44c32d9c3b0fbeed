/*
 * Wire entry with type tag 35 that carries one optional MetaTransactionResponse. The buffer
 * constructor and toBytes mirror each other: after the BaseEntry part, a flag byte of 0 means
 * null, and 1 is followed by the response's own bytes. handle passes the value to a
 * SessionTokenHandler.
 */
package app.wire.entries;

import app.queue.MetaTransactionResponse;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.messages.SessionTokenHandler;

public class ApprovalElement extends BaseEntry {
    private MetaTransactionResponse approval;

    @Override
    public final byte getType() {
        return (byte) 35;
    }

    @Override
    public final void handle(Object handler) {
        ((SessionTokenHandler) handler).handle(this.approval);
    }

    public ApprovalElement(MetaTransactionResponse approval) {
        this.approval = approval;
    }

    public ApprovalElement(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
        // A leading zero byte marks an absent value
        if (buffer.get() == (byte) 0) {
            this.approval = null;
        } else {
            // Any non-zero flag counts as present, and the cast assumes the deserialized message
            // is a MetaTransactionResponse; any other message type throws ClassCastException here.
            this.approval = (MetaTransactionResponse) BaseMessage.deserialize(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        if (this.approval == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.approval.toBytes(buffer);
        }
    }

    @Override
    public String toString() {
        String ret = super.toString();
        return ((ret + "\t\tapproval0: ") + this.approval) + "\n";
    }
}
