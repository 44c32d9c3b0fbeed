package app.logging;

/**
 * LoggerProvider
 * <p/>
 * Singleton that delivers the logger factory of this application.
 */
public final class LoggerProvider {
	/**
	 * Provider singleton.
	 */
	private static final LoggerProvider instance = new LoggerProvider();

	/**
	 * API version.
	 */
        public static String apiVersion = "1.6";

		private static final String className = AndroidLoggerFactory.class.getName();
	
	/**
	 * Holder of the logger factory to be provided
	 */
	private final org.slf4j.ILoggerFactory loggerFactory;
	
	/**
	 * Gives access to this unique provider.
	 * 
	 * @return The unique LoggerProvider instance.
	 */
	public static final LoggerProvider getInstance() {
		return instance;
	}
	
	/**
	 * Constructor, initialises the logger factory.
	 */
	private LoggerProvider() {
		// Built once at class initialisation, so every caller shares one factory and its logger
		// cache.
		this.loggerFactory = new AndroidLoggerFactory();
	}
	
	/**
	 * Gets the logger factory that can be used for this release.
	 * 
	 * @return The logger factory to be used.
	 */
	public final org.slf4j.ILoggerFactory getLoggerFactory() {
		return this.loggerFactory;
	}
}
