/*
 * Extends the problem report with a version and an OS string, swapping the inherited header for a
 * shorter one and adding both values to the binary codec. Each public constructor lets the
 * superclass build its report text, then sets the two fields and rebuilds report. The no-argument
 * constructor leaves the fields empty for readFields to fill, while writeFields emits only
 * non-null fields, each tagged by an integer id that readFields dispatches on.
 */
package app.report.model;

import app2.AppLifecycle;
import app.codec2.Formats;
import app.codec2.Serializer;
import app.platform.PlatformSettings;
import codec.ServerClock;
import diag.PlainThreadDumper;
import sys.Time;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

/**
 * A problem report that also carries a version and an OS description.
 */
public final class BuildProblemReport extends ProblemReport {

	private String version;
	private String osInfo;
	
	public BuildProblemReport (final String reportMessage, final String reportDescription, final String version, final String osInfo) {
		super(reportMessage, reportDescription);
		this.version = version;
		this.osInfo = osInfo;
		
		// The superclass constructor already ran buildHeader while version and osInfo were still
		// null, so the text is rebuilt here with both set.
		String headerString = buildHeader();
		if (reportDescription != null) {
			headerString = headerString + "\r\n\r\n" + reportDescription;
		}
		report = headerString + stackTraceReport();
	}
			
	public BuildProblemReport(final Throwable throwable, final String version, final String osInfo) {
		super(throwable);
		this.version = version;
		this.osInfo = osInfo;
		
		final StringBuilder sb = new StringBuilder();
		sb.append(buildHeader());
		sb.append("\r\n\r\n");
		// Puts the throwable's dump before the separator and the stack trace of this constructor
		// call.
		sb.append(PlainThreadDumper.buildReport(throwable));
		sb.append(stackTraceReport());
		report = sb.toString();
	}
		
	@Override
	protected final String buildHeader() {		
		// Unlike the base header, the time uses MEDIUM style, and the server, OS, Java, memory,
		// assertion and host lines are left out.
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMAN);
		final Date now = new Date(ServerClock.currentTime());
		final String dateString = "Date:\t" + df.format(now);								
		final String localeString = "Default Locale: " + Locale.getDefault();
		final String uptimeString = "Running for: " + Formats.formatCompactDuration(Time.millis());		
		final StringBuilder sb = new StringBuilder();
		sb.append(buildAppInfo());
		sb.append(", Kyöpelinvuori");
		sb.append("\r\n");
		sb.append(dateString);
		sb.append("\r\n");
		sb.append(localeString);
		sb.append("\r\n");
		sb.append(uptimeString);
		sb.append("\r\n");		
		return sb.toString();
	}
	
	@Override
	protected final String buildAppInfo() {
		final StringBuilder sb = new StringBuilder();
		final PlatformSettings settings = AppLifecycle.getGlobalSettings();
		
		if (settings != null) {
			// The build line carries the user name and this report's version instead of the base
			// class's max-thread count, and no loader line follows.
			sb.append("\r\nBuild: ").append(settings.getUserName()).append(' ')
					.append(version).append("\n");
		}
		
		sb.append("OS: ").append(osInfo).append("\n");
		
		final String appString;			
		
		if (AppLifecycle.isApplicationSet()) {
			appString = "App:\t" + AppLifecycle.currentApplication();			
		} else {
			appString = "No Application";
		}
		
		sb.append("\r\n").append(appString);		
		return sb.toString();
	}
		
	/*
	 * For use by the codec only. 
	 */
	
	public BuildProblemReport() {}    
	/**
	 * Must match the 2703 case in ReportPacketRegistry.findFactory so that decoding creates this
	 * class.
	 */
	@Override public final short getTypeId() { return 2703; }

	@Override
	public final int readFields(final ByteBuffer buffer) {
		final int format = super.readFields(buffer);
		
		final byte fields = buffer.get();
		// Field order in the stream does not matter: each entry is matched by its id, and unknown
		// ids go to addExtraField.
		for (int i = 0; i < fields; i++) {
			final int type = Serializer.readFieldType(buffer);
			final int id = buffer.getInt();
			final int pos = buffer.position();
			
			switch (id) {
			case -1018409665 /* osInfo */:
				osInfo = Serializer.readString(buffer);
				break;
				
			case -1228023994 /* version */:
				version = Serializer.readString(buffer);
				break;

			default:
				addExtraField(buffer, type, id, format);
				break;
			}
			
			readExtraField(buffer, pos, type, id);
		}
		
		// Base value plus one, matching writeFields, which also returns size + 1.
		return format + 1;
	}
	
	@Override
	public final int writeFields(final ByteBuffer buffer) {
		final int size = super.writeFields(buffer);
		byte nonnulls = 0;
		// A null field is skipped and not counted in nonnulls, so a reader of this data leaves
		// that field null.
		final int startPos = writeLengthPlaceholder(buffer);
		if (version != null) { 
			nonnulls++;
			int p = writeHeaderPlaceholder(buffer, -1228023994 /* version */);
			Serializer.writeString(version, buffer);
			patchLength(buffer, p);
		}
		if (osInfo != null) { 
			nonnulls++;
			int p = writeHeaderPlaceholder(buffer, -1018409665 /* osInfo */);
			Serializer.writeString(osInfo, buffer);
			patchLength(buffer, p);
		}
		writeFieldGroup(buffer, nonnulls, startPos, size);
		return size + 1;
	}

}
