/*
 * Forwards log messages from native code into SLF4J, mapping GLib level bits onto SLF4J levels; a
 * logger is named by prefixing the message's domain. The static block loads the native libraries,
 * unless slow mode is set, before the native methods that add or remove a default logger can be
 * used. The set of libraries loaded depends on a byte read from the session's status info.
 */
package com.lanladex.roof.log;

import flags.Flags;

import app.session.SessionManager;

import org.slf4j.Logger;

import org.slf4j.LoggerFactory;

import sysinfo.ByteSupplier;

public class LoggerJNI {
	public static final String LOGGER_PREFIX = "com.lanladex.roof.log.native.";
	
	public static native void addDefaultLogger();
	public static native void removeDefaultLogger();
	
	// Messages of the "Muxer Rx" domain starting with "Asked for" are
	// downgraded to debug level.
	public static void log(String domain, int level, String message) {
		if ("Muxer Rx".equals(domain) &&
				message != null && message.startsWith("Asked for")) {
			level = G_LOG_LEVEL_DEBUG;
		}
		String loggerName = LOGGER_PREFIX + domain;
		Logger logger = LoggerFactory.getLogger(loggerName);
		// Clears the recursion and fatal flag bits, so only the level bit is left: ERROR|FATAL =
		// 4|2 = 6, and 6 & ~3 gives 4, which is the error case.
		level = level & G_LOG_LEVEL_MASK;
		message = message.trim();
		
		switch (level) {
		case G_LOG_LEVEL_ERROR:
		case G_LOG_LEVEL_CRITICAL:
			logger.error(message);
			break;
		case G_LOG_LEVEL_WARNING:
			logger.warn(message);
			break;
		case G_LOG_LEVEL_MESSAGE:
		case G_LOG_LEVEL_INFO:
			logger.info(message);
			break;
		case G_LOG_LEVEL_DEBUG:
			logger.debug(message);
			break;
		default:
			// Values with more than one level bit set land here, as do values with none:
			// WARNING|MESSAGE = 16|32 = 48 matches no case.
			logger.warn("Unknown log level {}: {}", level, message);
		}
	}

	// Loads the platform specific GLib libraries before the logger library.
	static {
		// In slow mode nothing is loaded, including LoggerJNI itself.
		if (!Flags.slowMode) {
			// A value of 0 loads one GLib library and 1 loads four. Any other value loads no GLib
			// library and goes straight to LoggerJNI.
			if (SessionManager.getStatusProvider().getStatusInfo().getService(ByteSupplier.class).get() == 0)
				System.loadLibrary("glib-2-vs9");
			else if (SessionManager.getStatusProvider().getStatusInfo().getService(ByteSupplier.class).get() == 1) {
				System.loadLibrary("iconv.2");
				System.loadLibrary("intl.8");
				System.loadLibrary("glib-2.0.0");
				System.loadLibrary("gthread-2.0.0");
			}
			System.loadLibrary("LoggerJNI");
		}
	}
	
	/*
	 * GLib log level constants.
	 */
	
	/**
	 * Internal flag.
	 */
	public static final int G_LOG_FLAG_RECURSION = 1 << 0;
	/**
	 * Also internal.
	 */
	public static final int G_LOG_FLAG_FATAL = 1 << 1;

	public static final int G_LOG_LEVEL_ERROR = 1 << 2;
	public static final int G_LOG_LEVEL_CRITICAL = 1 << 3;
	public static final int G_LOG_LEVEL_WARNING = 1 << 4;
	public static final int G_LOG_LEVEL_MESSAGE = 1 << 5;
	public static final int G_LOG_LEVEL_INFO = 1 << 6;
	public static final int G_LOG_LEVEL_DEBUG = 1 << 7;

	/**
	 * Convenience mask for all built-in levels.
	 */
	public static final int G_LOG_LEVEL_MASK = ~ (G_LOG_FLAG_RECURSION | G_LOG_FLAG_FATAL );
}
