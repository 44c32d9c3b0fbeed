package config;

import java.util.HashMap;

/**
 * Settings whose explicitly put values take precedence over all other
 * sources.
 */
public class OverrideSettings extends DefaultSettings {
	/**
	 * putSetting writes only this map. The parent's put values are never changed through this
	 * class.
	 */
	private final HashMap<String, String> overrides2 = new HashMap<String, String>();

	public OverrideSettings(String... args) {
		super(args);
	}

	@Override
	public final String getSetting(String key) {
		// The map is still null while the super constructor reads settings
		if (overrides2 != null && overrides2.get(key) != null) {
			return overrides2.get(key);
		}
		return super.getSetting(key);
	}

	@Override
	public final void putSetting(String key, String value) {
		overrides2.put(key, value);
	}

}
