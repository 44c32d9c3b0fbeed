package app.report.model;

import app2.AppLifecycle;
import app.codec2.Formats;
import app.codec2.LoaderVersions;
import app.codec2.Serializer;
import app.platform.PlatformSettings;
import app.serial.reader.BaseMessage;
import codec.ServerClock;
import diag.PlainThreadDumper;
import protocol.BaseRuntimeException;
import sys.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A report describing a detected problem.
 */
public class ProblemReport extends BaseMessage {

	/** The server recorded in newly created reports. */
	public static BaseMessage defaultServer = null;
	
	/** The severity level; 50 or more is critical, 0 means unset. */
	private byte level;

	/** @deprecated superseded by level. */
	@Deprecated private boolean critical;
	
	/** The title, or "Untitled" if none was given. */
	private String title;
	
	/** Additional details. */
	private String details;
	
	/** The context of the failure, optional. */
	private String context;
	
	/** The server the problem happened on. */
	private BaseMessage server;
	
	/** The generated report text. */
	String report;
	
	/** The name of the build. */
	private String buildName;
	
	/** The build number. */
	private int buildNumber;
	
	/** The time when the report was created. */
	private long timestamp;
	
	/**
	 * Creates a report describing the given throwable.
	 */
	public ProblemReport(final Throwable t) { this(t.getMessage() == null ? describeThrowable(t) : t.getMessage(), PlainThreadDumper.buildReport(t)); }
	
	/*
	 * Unwraps BaseRuntimeException wrappers and names the class of the
	 * innermost one that has no further cause or isn't such a wrapper.
	 */
	private static String describeThrowable(final Throwable t) {
		Throwable t2 = t;
		// A wrapper with no cause stops the loop and is named itself. Example: a wrapper around a
		// wrapper around an IOException yields "IOException".
		while (t2 instanceof BaseRuntimeException) {
			final Throwable cause = t2.getCause();
			if (cause == null) break;
			t2 = cause;
		}
		return t2.getClass().getSimpleName();
	}
	
	/** Constructs a report with the given title and details. */
	public ProblemReport(final String title, final String details) {
		// Null or empty titles become "Untitled", so this constructor never leaves title null.
		this.title = title == null || title.length() == 0 ? "Untitled" : title;
		this.details = details;
		// defaultServer is read once at construction; later changes don't affect existing reports.
		server = ProblemReport.defaultServer;
		
		// buildHeader is overridable and runs before timestamp, level and the build fields are
		// set, and before any subclass fields are assigned.
		String headerString = buildHeader();
		if (details != null) {
			headerString = headerString + "\r\n\r\n" + details;
		}
		report = headerString + stackTraceReport();
		timestamp = System.currentTimeMillis();
		// New reports are always level 50, which isCritical treats as critical.
		level = 50;
		critical = isCritical(); // keep the deprecated flag consistent with the level
		
		/* record the build, if known */
		final PlatformSettings settings = AppLifecycle.getGlobalSettings();
		if (settings != null) {
			buildName = settings.getUserName();
			buildNumber = settings.getMaxThreads();
		}
	}
	
	/**
	 * Returns true if the report's level is critical.
	 * 
	 * @return true if the report is considered critical, false otherwise
	 */
	public final boolean isCritical() {
		byte lvl = this.level;
		// Level 0 means unset, as in a report decoded without a level field. The deprecated flag
		// then decides: true counts as 50, false as 30, which is not critical.
		if (lvl == 0) lvl = this.critical ? (byte) 50 : (byte) 30;
		return lvl >= 50;
	}
	
    /**
     * Must equal the ProblemReport case in ReportPacketRegistry.findFactory.
     */
    @Override public short getTypeId() { return 2701; }

    @Override public String toString() { return "Problem: " + title; }    
    
	/** Builds the header of the report. Subclasses can override this. */
	protected String buildHeader() {
		final String appInfo = buildAppInfo();
		
		final String serverString;
		if (server != null) {
			serverString = "Server:\t" + server.toString() + "\r\n";
		} else {
			serverString = "";
		}
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, Locale.GERMAN);
		final Date now = new Date(ServerClock.currentTime());
		final String dateString = "Date:\t" + df.format(now);
		final String osString;
		{
			// The patch level property may be absent; then nothing is appended after the
			// architecture.
			final String patch = System.getProperty("sun.os.patch.level");
			final StringBuilder sb = new StringBuilder();
			sb.append("OS:\t");		
			sb.append(System.getProperty("os.name"));
			sb.append(" ");
			sb.append(System.getProperty("os.version"));
			sb.append(" ");
			sb.append(System.getProperty("os.arch"));
			sb.append(patch == null ? "" : " " + patch);
			osString = sb.toString();
		}
		final String javaString;
		{	
			final String javaVmVersion = System.getProperty("java.runtime.version");
			// Falls back to java.version when java.runtime.version is unset.
			final String usedVersion = javaVmVersion == null ? System.getProperty("java.version") : javaVmVersion;
			javaString = "Java: " + usedVersion + "\t" + System.getProperty("java.vendor");
		}
		final String memoryString;
		Runtime rt = Runtime.getRuntime();
		memoryString = "Memory:\t" + Formats.formatBytes((double) rt.maxMemory()) + " max\t" + Formats.formatBytes((double) rt.freeMemory()) + " free\t" + Formats.formatBytes((double) rt.totalMemory()) + " total";
		final String assertionString;
		{
			String assertionsEnabled;			
			try {
				// assert throws only when assertions are enabled for this class, so catching the
				// AssertionError means they are active.
				assert(false);
				assertionsEnabled = "no";
			} catch (AssertionError e) {
				assertionsEnabled = "yes";
			}
			assertionString = "Assertions active: " + assertionsEnabled;
		}
		final String localeString = "Default Locale: " + Locale.getDefault();
		String hostString;
		// A failed host lookup puts the exception message in the header instead of failing the
		// report.
		try {
			hostString = "Local Host:\t" + InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			hostString = "Local Host:\t" + e.getMessage();
		}
		final String uptimeString = "Running for: " + Formats.formatCompactDuration(Time.millis());
		final StringBuilder sb = new StringBuilder();
		sb.append(appInfo);
		sb.append(", Kyöpelinvuori");
		sb.append("\r\n");
		sb.append(serverString);
		sb.append(dateString);
		sb.append("\r\n");
		sb.append(osString);
		sb.append("\r\n");
		sb.append(javaString);
		sb.append("\r\n");
		sb.append(memoryString);
		sb.append("\r\n");
		sb.append(assertionString);
		sb.append("\r\n");
		sb.append(localeString);
		sb.append("\r\n");
		sb.append(hostString);
		sb.append("\r\n");		
		sb.append(uptimeString);
		sb.append("\r\n");		
		return sb.toString();
	}
	
	/** Returns a separator and the stack trace of where the report was generated. */
	static String stackTraceReport() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\r\n\r\n");
		// A separator line of 50 '=' characters.
		for (int i = 0; i < 50; ++i) sb.append('=');
		sb.append("\r\n\r\n");
		// The exception only captures the current stack; it is never thrown.
		sb.append(PlainThreadDumper.stackTraceOf(new Exception("stack where this report was generated")));
		return sb.toString();
	}
	
	/** Returns the build and application information as plain text. */
	protected String buildAppInfo() {
		final StringBuilder sb = new StringBuilder();
		final PlatformSettings settings = AppLifecycle.getGlobalSettings();
		
		// Build and loader lines appear only when global settings exist.
		if (settings != null) {
			sb.append("\r\nBuild: ").append(settings.getUserName()).append(' ')
					.append(settings.getMaxThreads());
			
			sb.append("\r\nLoader: ").append(LoaderVersions.getLoaderVersion(settings));
		}
		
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
		
	public ProblemReport() {}
	
	@Override
	public int readFields(final ByteBuffer buffer) {
		final int format = super.readFields(buffer);
		
		// Fields may come in any order, each as a type, an int ID and a value. IDs not listed go
		// to addExtraField, and fields absent from the buffer keep their defaults: null, 0 or
		// false.
		final byte fields = buffer.get();
		for (int i = 0; i < fields; i++) {
			final int type = Serializer.readFieldType(buffer);
			final int id = buffer.getInt();
			final int pos = buffer.position();
			
			switch (id) {
            case 351608024 /* buildNumber */:
                buildNumber = Serializer.readInt(buffer);
                break;

            case -2076770877 /* buildName */:
                buildName = Serializer.readString(buffer);
                break;

            case 110371416 /* title */:
                title = Serializer.readString(buffer);
                break;
			case 954925063 /* report */:
				report = Serializer.readString(buffer);
				break;

			case -1165461084 /* level */:
				level = Serializer.readByte(buffer);
				break;

			case 653058492 /* critical */:
				critical = Serializer.readBoolean(buffer);
				break;

			case -1826247023 /* server */:
				server = deserialize(buffer);
				break;

			case 820081177 /* details */:
				details = Serializer.readString(buffer);
				break;

			case 1094519557 /* context */:
				context = Serializer.readString(buffer);
				break;

			case 25573622 /* timestamp */:
				timestamp = Serializer.readLong(buffer);
				break;

			default:
				addExtraField(buffer, type, id, format);
				break;
			}
			
			readExtraField(buffer, pos, type, id);
		}
		
		return format + 1;
	}
	
	@Override
	public int writeFields(final ByteBuffer buffer) {
		// Nullable fields are written only when set. Level, timestamp, critical and buildNumber
		// are always written, so nonnulls counts exactly the headers written.
		final int size = super.writeFields(buffer);
		byte nonnulls = 0;
		final int startPos = writeLengthPlaceholder(buffer);
		if (buildName != null) { 
			nonnulls++;
			int p = writeHeaderPlaceholder(buffer, -2076770877 /* buildName */);
			Serializer.writeString(buildName, buffer);
			patchLength(buffer, p);
		}
		if (report != null) { 
			nonnulls++;
			int p = writeHeaderPlaceholder(buffer, 954925063 /* report */);
			Serializer.writeString(report, buffer);
			patchLength(buffer, p);
		}
		nonnulls++;
		int p = writeHeaderPlaceholder(buffer, -1165461084 /* level */);
		Serializer.writeByte(level, buffer);
		patchLength(buffer, p);
		if (details != null) { 
			nonnulls++;
			p = writeHeaderPlaceholder(buffer, 820081177 /* details */);
			Serializer.writeString(details, buffer);
			patchLength(buffer, p);
		}
		if (context != null) { 
			nonnulls++;
			p = writeHeaderPlaceholder(buffer, 1094519557 /* context */);
			Serializer.writeString(context, buffer);
			patchLength(buffer, p);
		}
		if (server != null) { 
			nonnulls++;
			p = writeHeaderPlaceholder(buffer, -1826247023 /* server */);
			server.toBytes(buffer);
			patchLength(buffer, p);
		}
		nonnulls++;
		p = writeHeaderPlaceholder(buffer, 25573622 /* timestamp */);
		Serializer.writeLong(timestamp, buffer);
		patchLength(buffer, p);
		if (title != null) { 
			nonnulls++;
			p = writeHeaderPlaceholder(buffer, 110371416 /* title */);
			Serializer.writeString(title, buffer);
			patchLength(buffer, p);
		}
		nonnulls++;
		p = writeHeaderPlaceholder(buffer, 653058492 /* critical */);
		Serializer.writeBoolean(critical, buffer);
		patchLength(buffer, p);
		nonnulls++;
		p = writeHeaderPlaceholder(buffer, 351608024 /* buildNumber */);
		Serializer.writeInt(buildNumber, buffer);
		patchLength(buffer, p);
		// The field count and group length are filled in only after every field has been written.
		writeFieldGroup(buffer, nonnulls, startPos, size);
		return size + 1;
	}

}
