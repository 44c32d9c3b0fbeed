package app.report.net;

import app.common.PartitionKey;
import app.report.model.ProblemListener;
import app.report.model.ProblemReport;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/** The wrapper packet for sending {@link ProblemReport}s. */
public class ProblemReportPacket extends ProblemPacketBase implements ProblemListener {

	/** Creates a new packet to be sent. */
	public ProblemReportPacket(final ProblemReport r) { report = r; }
	
	@Override
	public final byte getType() {
        return 4;
    }	
	
	@Override
	public final boolean isBroadcast() {
        return false;
    }
	
	@Override
	public final PartitionKey getKey() {
		return PartitionKey.ZERO;
	}
	/** The wrapped report. */
	private ProblemReport report;
	
	/**
	 * Set only by handleProblem, to a new empty acknowledgement rather than the packet that was
	 * received.
	 */
	private ProblemAckPacket acknowledgement;
    
	/** Stores an empty acknowledgement. */
	@Override
	public final void handleProblem() { acknowledgement = new ProblemAckPacket(); }
	
	/*
	 * Codec.
	 */
		
	/**
	 * Parses a message from the given byte buffer.
	 */
	public ProblemReportPacket(final ByteBuffer b) {
		super(b);
		assert(b != null);
		// A flag byte comes first: 0 means no report, and any other value is followed by the
		// serialized report. This must mirror toBytes.
		if (b.get() == 0) {
			this.report = null;
		} else {
			// Throws ClassCastException if the embedded message isn't a ProblemReport.
			this.report = (ProblemReport) BaseMessage.deserialize(b);
		}
	}

	/**
	 * Serializes the message into the given byte buffer.
	 */
	@Override
	public void toBytes(final ByteBuffer b) {
		super.toBytes(b);
		assert(b != null);
		if (this.report == null) {
			b.put((byte) 0);
		} else {
			b.put((byte) 1);
			this.report.toBytes(b);
		}
	}
		
	@Override
	public String toString() {
		String str = super.toString();
		str += "\t\tproblem1: " + report + "\n";
		return str;
	}
	
}
