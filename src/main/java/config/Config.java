package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide options, by name. An option that was never set reads as null.
 */
public final class Config {
	private static final Config instance = new Config();

	private final Map<String, String> options = new ConcurrentHashMap<String, String>();

	private Config() {
	}

	public static Config getInstance() {
		return instance;
	}

	public Map<String, String> getOptions() {
		return options;
	}
}
