package app.report.net;

import app.common.ResponseMessage;
import app.report.model.ProblemListener;

import java.nio.ByteBuffer;

/** Empty acknowledgement for {@link ProblemReportPacket}s. */
public class ProblemAckPacket extends ResponseMessage {
	
    /**
     * New empty acknowledgement.
     */
    public ProblemAckPacket() {}

    /**
     * The handler must implement ProblemListener, otherwise the cast throws ClassCastException.
     */
    @Override
    public final void handle(Object handler) {
        ((ProblemListener) handler).handleProblem();
    }

    @Override
    public final byte getType() {
        // Must match case 5 in ProblemPacketCodec.decode.
        return 5;
    }	
	    
    /**
     * Parses a message from the given byte buffer.
     */
    public ProblemAckPacket(final ByteBuffer b) { super(b); assert(b != null); }

    /**
     * Serializes the message into the given byte buffer.
     */
    @Override
    public void toBytes(final ByteBuffer b) { super.toBytes(b); assert(b != null); }

    @Override
    public String toString() { return super.toString(); }
	
}
