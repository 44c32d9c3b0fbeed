/*
 * Builds a broadcast request, type byte 76, carrying a commit footprint, a StateMessage and an
 * access proof between signature markers, and partitioned by the commit footprint. Replies are
 * read as ApprovalAck, whose handle calls back here as a StatusNoticeHandler, so the received
 * MetaTransactionResponse is kept wrapped in a new ApprovalAck. readError has the longest code
 * table of these records and maps many error codes to dedicated exception types before falling
 * back to the base record. toBytes writes five presence-prefixed fields, beginning and ending with
 * the signature markers.
 */
package app.wire.entries;

import app.activity.Record;
import app.change.RelationConflict;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.queue.MetaTransactionResponse;
import app.queue.StateMessage;
import app.transaction.Footprint;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementKeyError;
import errors.ElementNeverExistedException;
import errors.ErrorCodeMessage;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import messages4.CompanyMessageA;
import messages4.CompanyMessageB;
import messages4.CompanyMessageC;
import messages4.CompanyNameHasBeenTakenException;
import messages4.CompanyOptionalMessageA;
import messages4.CompanyOptionalMessageB;
import messages4.CompanyOptionalMessageC;
import messages4.BaseRequest;
import messages4.GroupsLimitExceededException;
import messages4.MemberCountError;
import messages4.NonExistingCompanyException;
import messages4.OptionalCompanyMessage;
import messages4.SimpleRequest;
import net.torvatec.LetterCountPacket;
import net.torvatec.NamePacket;
import net.torvatec.TextMessagePacket;
import protocol.EmptyMessage;
import protocol.InvalidFileNameException;
import protocol.QuotaExceededException;
import protocol.messages.StatusNoticeHandler;
import rpc.errors.RemoteException;

public class SignatureEnvelopeExtended extends BaseRecord implements StatusNoticeHandler
{
    /**
     * True when assertions are off for this class, so the null check in toBytes only throws with
     * assertions enabled.
     */
    static final boolean ASSERTIONS_DISABLED = !SignatureEnvelopeExtended.class.desiredAssertionStatus();

    private Footprint           commitFootprint;
    private StateMessage  transactionAffect;
    private Record           accessProof;
    private Signature2         startMarker;
    private Signature2           endMarker;
    /**
     * Filled only by handle and never serialized or printed. It only holds the reply for whoever
     * reads it later.
     */
    private ApprovalAck approval;

    /**
     * The marker is copied once, and both marker fields point to that copy, so the two ends of the
     * encoding always match; a null marker throws from copy. The footprint, state message and
     * access proof are stored as given.
     */
    public SignatureEnvelopeExtended(Footprint commitfootprint1, StateMessage transactionaffects2, Record accessproof3, Signature2 marker)
    {
        super();
        this.commitFootprint = commitfootprint1;
        this.transactionAffect = transactionaffects2;
        this.accessProof = accessproof3;
        startMarker = marker.copy();
        endMarker = startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer)
    {
        return new ApprovalAck(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer)
    {
        // The absolute getShort leaves the position on the code, so the chosen constructor reads
        // from there. The short is widened to int, and every code compared below fits in a
        // positive short.
        final int t = buffer.getShort(buffer.position());

        // Each code appears only once in this chain, so the order of the checks does not change
        // the result. Example: 1802 yields ElementDeletedException, while a code not listed here,
        // such as 1803, reaches super.readError.
        if (1812 == t)
        {
            return new BadMachineStampException(buffer);
        }
        else if (1813 == t)
        {
            return new ItemArrayMessage(buffer);
        }
        else if (1801 == t)
        {
            return new ElementNeverExistedException(buffer);
        }
        else if (1802 == t)
        {
            return new ElementDeletedException(buffer);
        }
        else if (1822 == t)
        {
            return new ElementKeyError(buffer);
        }
        else if (1814 == t)
        {
            return new ErrorCodeMessage(buffer);
        }
        else if (2401 == t)
        {
            return new SignatureTypeMessage(buffer);
        }
        else if (2403 == t)
        {
            return new EmptyMessage(buffer);
        }
        else if (1823 == t)
        {
            return new ConnectionError(buffer);
        }
        else if (5806 == t)
        {
            // 5806 lies outside the 18xx and 24xx values used by the other branches but is matched
            // the same way; QuotaExceededException also appears in SynchronizableSignatureBlock's
            // table.
            return new QuotaExceededException(buffer);
        }
        else if (1818 == t)
        {
            return new RelationConflict(buffer);
        }
        else if (1825 == t)
        {
            return new MemberCountError(buffer);
        }
        else if (1840 == t)
        {
            return new CompanyNameHasBeenTakenException(buffer);
        }
        else if (1815 == t)
        {
            return new TextMessagePacket(buffer);
        }
        else if (1805 == t)
        {
            return new LetterCountPacket(buffer);
        }
        else if (1833 == t)
        {
            return new CompanyOptionalMessageB(buffer);
        }
        else if (1834 == t)
        {
            return new CompanyOptionalMessageC(buffer);
        }
        else if (1835 == t)
        {
            return new CompanyOptionalMessageA(buffer);
        }
        else if (1841 == t)
        {
            return new NonExistingCompanyException(buffer);
        }
        else if (1837 == t)
        {
            return new GroupsLimitExceededException(buffer);
        }
        else if (2402 == t)
        {
            return new InvalidFileNameException(buffer);
        }
        else if (1816 == t)
        {
            return new NamePacket(buffer);
        }
        else if (1832 == t)
        {
            return new OptionalCompanyMessage(buffer);
        }
        else if (1807 == t)
        {
            return new SimpleRequest(buffer);
        }
        else if (1808 == t)
        {
            return new CompanyMessageA(buffer);
        }
        else if (1809 == t)
        {
            return new CompanyMessageB(buffer);
        }
        else if (1810 == t)
        {
            return new CompanyMessageC(buffer);
        }
        else if (1806 == t)
        {
            return new BaseRequest(buffer);
        }
        else
        {
            // Any code not matched above, including negative shorts, is left to the base record's
            // mapping.
            return super.readError(buffer);
        }
    }

    @Override
    public final byte getType()
    {
        return (byte) 76;
    }

    @Override
    public final boolean isBroadcast()
    {
        return true;
    }

    @Override
    public final void handle(MetaTransactionResponse approval)
    {
        // Replaces any earlier ApprovalAck, so only the most recent reply is kept.
        this.approval = new ApprovalAck(approval);
    }

    @Override
    public final PartitionKey getKey()
    {
        // Routing depends only on commitFootprint, as in SignatureEnvelope. Requests built with
        // the same footprint object therefore map through the same PartitionKey input.
        return new PartitionKey(commitFootprint);
    }

    @Override
    public void toBytes(ByteBuffer buffer)
    {
        super.toBytes(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Serialisiere aaaSignatureStartMarker

        if (this.startMarker == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.startMarker.write(buffer);
        }

        // Serialisiere accessproof3

        if (this.accessProof == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // accessProof and transactionAffect serialize through their own toBytes, while
            // commitFootprint and the markers use write. Either way, each is preceded by a
            // presence byte.
            this.accessProof.toBytes(buffer);
        }

        // Serialisiere commitfootprint1

        if (this.commitFootprint == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.commitFootprint.write(buffer);
        }

        // Serialisiere transactionaffects2

        if (this.transactionAffect == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The nested StateMessage writes its complete encoding here, before the end marker. A
            // reader must consume it fully to find that marker.
            this.transactionAffect.toBytes(buffer);
        }

        // Serialisiere zzzSignatureEndMarker

        if (this.endMarker == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.endMarker.write(buffer);
        }
    }

    @Override
    public String toString()
    {
        // Each field prints on its own indented line in the same order toBytes writes them, with
        // null shown for absent values.
        String s = super.toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\taaaSignatureStartMarker: ").append(this.startMarker).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\taccessproof3: ").append(this.accessProof).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tcommitfootprint1: ").append(this.commitFootprint).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\ttransactionaffects2: ").append(this.transactionAffect).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return s;
    }
}
