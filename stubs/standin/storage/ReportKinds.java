package standin.storage;

import app.report.model.ProblemReport;
import app.report.net.ProblemAckPacket;
import app.report.net.ProblemPacketCodec;
import app.serial.reader.BaseMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The storage stand-in's problem reports (see {@link StorageStandIn}): a report the app sends
 * (ProblemReportPacket, logging kind, type 4: a presence byte, then the report) is kept in
 * {@link #received} and acknowledged.
 */
public final class ReportKinds {

	/** Each report a client sent. */
	public final List<ProblemReport> received = new CopyOnWriteArrayList<>();

	static ReportKinds register(StorageStandIn s) {
		ReportKinds r = new ReportKinds();
		s.register(ProblemPacketCodec.loggingType, (byte) 4, call -> {
			if (call.in.get() != 0) {
				r.received.add((ProblemReport) BaseMessage.deserialize(call.in));
			}
			call.reply(new ProblemAckPacket());
		});
		return r;
	}
}
