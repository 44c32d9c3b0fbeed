/*
 * Sends each report by wrapping it in a ProblemReportPacket and submitting it on the inherited
 * connection, with null as the second submit argument.
 */
package app.report.model;

import app.report.net.ProblemReportPacket;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

/**
 * Sends problem reports through the given channel dispatcher.
 */
public final class ProblemReportService extends ConnectionDelegate implements ReportSender {

	public ProblemReportService(final ChannelDispatcher dispatcher) { super(dispatcher); }

	public final void sendReport(final ProblemReport report) { connection.submit(new ProblemReportPacket(report), null); }

}
