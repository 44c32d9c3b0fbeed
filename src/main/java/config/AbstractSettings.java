/*
 * Resolves a base directory and a per-user data directory once, at construction. Setting lookups
 * are answered from put values first, then "-key value" command-line pairs, then
 * "lanladex."-prefixed system properties. The constructor itself calls getSetting, so a subclass
 * override of it runs before that subclass's fields are initialized.
 */
package config;

import app.codec2.CommandLine;
import app.platform.OperatingSystem;
import app.platform.PlatformSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Settings resolved from explicitly put values, command line arguments and
 * prefixed system properties.
 */
public abstract class AbstractSettings implements PlatformSettings {
	private static final String BASE_PATH_SETTING = "basepath";
	private static final String DEV_SUBDIR = "Userdata";
	private static final String AIR_BSAE_DIR_SETTING = "basedir";
	private final HashMap<String, String> overrides = new HashMap<String, String>();
	private final CommandLine args;
	private final OperatingSystem environment;
	private final File baseDir;
	private final File dataDir;

	public AbstractSettings(CommandLine args) {
		this.args = args;
		environment = OperatingSystem.detect();
		// The base path comes from "basepath", then "basedir", then the working directory with a
		// trailing slash.
		String basePath = getSetting(BASE_PATH_SETTING);
		if (basePath == null) {
			basePath = getSetting(AIR_BSAE_DIR_SETTING);
			if (basePath == null) {
				String userDir = System.getProperty("user.dir");
				basePath = userDir + "/";
			}
		}
		baseDir = new File(basePath);

		File rtn = new File(DEV_SUBDIR);
		// If the "lanladex.dev" property is set to any value, the relative "Userdata" directory is
		// used.
		if (System.getProperty("lanladex.dev") == null) {
			String homeDir = System.getProperty("user.home");
			// Lowercasing lets, for example, "Mac OS X" match "mac os".
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("vista")) {
				// C:\Users\USERNAME\AppData\Local
				rtn = new File(homeDir, "/AppData/Local/Lanladex/");
			} else if (os.contains("mac os")) {
				rtn = new File(homeDir, "/Library/Application Support/Lanladex/");
			} else {
				// UNIX
				rtn = new File(homeDir, "/.lanladex/");
			}
		}
		dataDir = rtn;
	}

	@Override
	public File getDataDir() {
		return baseDir;
	}
	@Override
	public File getTempDir() {
		return dataDir;
	}
	@Override
	public String getSetting(String key) {
		String rtn = overrides.get(key);
		if (rtn == null) {
			// "-key value" on the command line; a trailing "-key" yields an empty value
			String flag = "-" + key;
			// The first occurrence wins, and the next argument is taken even if it is another
			// flag, e.g. ["-a","-b"] gives "-b" for key "a".
			int index = -1;
			for (int i = 0; i < args.arguments.length; i++) {
				if (args.arguments[i].equals(flag)) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				rtn = index + 1 < args.arguments.length ? args.arguments[index + 1] : "";
			} else {
				// For example, key "basedir" reads the property "lanladex.basedir"; the result is
				// null when it is absent.
				rtn = System.getProperty("lanladex." + key);
			}
		}
		return rtn;
	}
	@Override
	public final OperatingSystem getOperatingSystem() {
		return this.environment;
	}
	@Override
	public void putSetting(String key, String value) {
		// Values put later do not change the directories, which the constructor has already
		// resolved.
		overrides.put(key, value);
	}

	@Override
	public String toString() {
		return getUserName() + " " + getMaxThreads();
	}
}
