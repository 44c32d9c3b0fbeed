package app.report.registry;

import app.report.model.BuildProblemReport;
import app.report.model.ProblemReport;
import app.serial.reader.MessageFactory;
import codec4.Encodable;

/**
 * Registers the problem report messages with {@link MessageFactory}.
 */
public final class ReportPacketRegistry extends MessageFactory {

	public static void register() {
		MessageFactory.register(new ReportPacketRegistry());
	}
	
	/**
	 * Returns an empty message for the given ID, or null if the ID is unknown.
	 */
	@Override
	public final Encodable findFactory(final short id) {
		final ProblemReport result;
		
		// Each case must equal the getTypeId value of that class; any other ID returns null.
		switch (id) {
		case 2701 /* ProblemReport */:
			result = new ProblemReport();
			break;
			
		case 2703 /* BuildProblemReport */:
			result = new BuildProblemReport();
			break;
			
		default:
			result = null;
			break;
		}
		
		return result;
	}

}
