/*
 * Wraps one optional MetaTransactionResponse as a wire entry with type byte 67. It is the reply
 * that SignatureEnvelope.createResponse parses. The buffer constructor and toBytes share a layout
 * after the base fields: a presence byte, then the message when present. handle sends the value,
 * possibly null, to a ListQueryHandler, so SignatureEnvelope receives the approval through its own
 * handle method.
 */
package app.wire.entries;

import app.queue.MetaTransactionResponse;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.messages.ListQueryHandler;

public class ApprovalRequest extends BaseEntry
{
    /**
     * True when assertions are off for this class, so the buffer null checks are skipped.
     */
    static final boolean ASSERTIONS_DISABLED = !ApprovalRequest.class.desiredAssertionStatus();

    private MetaTransactionResponse approval;

    public ApprovalRequest(MetaTransactionResponse approval)
    {
        super();
        this.approval = approval;
    }

    @Override
    public final void handle(Object handler)
    {
        ((ListQueryHandler) handler).handle(this.approval);
    }

    @Override
    public final byte getType()
    {
        return (byte) 67;
    }

    public ApprovalRequest(ByteBuffer buffer)
    {
        super(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Deserialisiere approval0

        boolean b_approval0 = (buffer.get() != ((byte) 0));

        // Only the byte 0 maps to null; every nonzero value triggers BaseMessage.deserialize, and
        // the result is cast to MetaTransactionResponse.
        if (!b_approval0)
        {
            this.approval = null;
        }
        else
        {
            this.approval = ((MetaTransactionResponse) BaseMessage.deserialize(buffer));
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer)
    {
        super.toBytes(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Serialisiere approval0

        if (this.approval == null)
        {
            // Writing 0 for null and 1 otherwise keeps the flag symmetric with the reader, which
            // treats any nonzero byte as present.
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.approval.toBytes(buffer);
        }
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tapproval0: ").append(this.approval).append("\n").toString();
        return s;
    }
}
