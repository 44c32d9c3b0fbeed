package app.logging;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.NOPLoggerFactory;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * Binds the logging API to the logger factory that LoggerProvider delivers, so loggers write to
 * android.util.Log. Registered in META-INF/services. On a plain JVM, where android.util.Log has no
 * implementation, logging is dropped instead.
 */
public final class AndroidServiceProvider implements SLF4JServiceProvider {
	private final IMarkerFactory markerFactory = new BasicMarkerFactory();
	private final MDCAdapter mdcAdapter = new NOPMDCAdapter();
	private ILoggerFactory loggerFactory;

	@Override
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return markerFactory;
	}

	@Override
	public MDCAdapter getMDCAdapter() {
		return mdcAdapter;
	}

	@Override
	public String getRequestedApiVersion() {
		return "2.0.99";
	}

	@Override
	public void initialize() {
		try {
			android.util.Log.isLoggable("lanladex", android.util.Log.INFO);
			loggerFactory = LoggerProvider.getInstance().getLoggerFactory();
		} catch (LinkageError | RuntimeException noAndroidLog) {
			loggerFactory = new NOPLoggerFactory();
		}
	}
}
