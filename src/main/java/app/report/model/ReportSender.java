package app.report.model;

/**
 * Sends a problem report to the reporting servers.
 */
public interface ReportSender {
	void sendReport(ProblemReport report);
}
