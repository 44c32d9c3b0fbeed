package app.network;

import app.AppContext;
import app.platform.PlatformSettings;
import storage2.FileCache;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells who this host is: its machine state, kept in the data directory's machine file, and its
 * name. The machine file also holds the records of the components that work for this machine.
 */
public final class HostResolver {
	public final MachineState state;
	public final FileCache cacheStore;
	private final PlatformSettings settings;

	public HostResolver(AppContext context, PlatformSettings settings) {
		this.settings = settings;
		File machineFile = context.getDataDirectory().getMachineFile();
		// a tool that signs in without the app's start has no data folder yet
		machineFile.getParentFile().mkdirs();
		this.cacheStore = new FileCache(machineFile);
		this.state = new MachineState(this.cacheStore, settings, getHostName2());
	}

	/**
	 * The "hostname" setting when one is given, else the name the system knows this host by.
	 */
	public final String getHostName2() {
		String name = settings.getSetting("hostname");
		if (name != null) {
			return name;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
