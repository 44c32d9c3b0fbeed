/*
 * Settings built from raw arguments, reporting -1 as the maximum thread count and the runtime
 * class's simple name as the user name.
 */
package config;

import app.codec2.CommandLine;

public class DefaultSettings extends AbstractSettings {
	public DefaultSettings(String... args) {
		super(new CommandLine(args));
	}
	@Override
	public int getMaxThreads() {
		return -1;
	}
	@Override
	public String getUserName() {
		return getClass().getSimpleName();
	}
}
