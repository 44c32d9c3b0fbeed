package app.report.net;

import app.common.ResponseMessage;
import app.common.RoutedMessage;

import java.nio.ByteBuffer;

/**
 * Base class for problem packets.
 */
public abstract class ProblemPacketBase extends RoutedMessage {

    /** Problem packets are of the logging kind. */    
    @Override public final byte getKind() { return ProblemPacketCodec.loggingType; }

    //
	// RoutedMessage members
	//

    /** Decodes responses with the problem packet codec. */
    @Override public final ResponseMessage createResponse(final ByteBuffer b) {
        // The decoded message must be a ResponseMessage, otherwise the cast throws
        // ClassCastException. A ProblemAckPacket is one, since it extends ResponseMessage.
        return (ResponseMessage) ProblemPacketCodec.decode(b);
    }

    //
    // Constructors and serialization.
    //

    /**
     * New empty message.
     */
    public ProblemPacketBase() {}

    /**
     * Parses a message from the given byte buffer.
     */
    public ProblemPacketBase(final ByteBuffer b) { super(b); }

    /**
     * Serializes the message into the given byte buffer.
     */
    @Override
    public void toBytes(final ByteBuffer b) { super.toBytes(b); }

}
