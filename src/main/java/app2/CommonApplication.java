/*
 * Holds the platform context and settings of one application. Constructing it also calls
 * MessageFactory.register() and adds system and encryption status items to the default registry.
 */
package app2;

import app.AppContext;
import app.platform.PlatformSettings;
import app.registry.DefaultRegistry;
import messages.MessageFactory;

public class CommonApplication {
	public CommonApplication(AppContext appContext, PlatformSettings settings) {
		// Settings must be non-null, which is checked only when assertions are enabled.
		assert settings != null;
		this.settings = settings;
		this.platform = appContext;
		MessageFactory.register();
		DefaultRegistry.getInstance().add(new SystemStatus());
		DefaultRegistry.getInstance().add(new EncryptionStatus());
	}
	private final PlatformSettings settings;
	public final AppContext platform;
	public final AppContext getPlatform() {
		return platform;
	}
	public final PlatformSettings getSettings() {
		return settings;
	}
	@Override
	public String toString() {
		return "Common Application " + settings;
	}
}
