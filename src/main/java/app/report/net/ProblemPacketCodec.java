package app.report.net;

import app.common.Message2;
import app.common.MessageParser;
import net.jalriro.address.ServerType;

import java.nio.ByteBuffer;

/**
 * Decodes problem packets, falling back to the general message parser for other types.
 */
public final class ProblemPacketCodec {

	public static Message2 decode(final ByteBuffer b) {
		Message2 message;
		
		// Types 4 and 5 must match getType of ProblemReportPacket and ProblemAckPacket; any other
		// type goes to the general parser.
		switch (Message2.peekType(b)) {
		case 4 /* ProblemReportPacket */: message = new ProblemReportPacket(b); break;			
		case 5 /* ProblemAckPacket */: message = new ProblemAckPacket(b); break;
		default: message = MessageParser.parseMessage(b); break;
		}
		
		return message;
	}
	
	/** Kind of all problem packets. */
	public static final byte loggingType = (byte) ServerType.LOGGING.ordinal();
	
}
