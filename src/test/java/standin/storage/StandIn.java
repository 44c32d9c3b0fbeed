package standin.storage;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Starts the storage stand-in for a test on a random loopback address 127.x.y.z (so parallel runs
 * don't collide) and points the app's settings at it: lanladex.server.proxy (its address),
 * lanladex.server.proxy.allowedport (38088), lanladex.server.certificate (its public key) and
 * lanladex.serverAddresses.blockproxy (its address, in the data center its shard ids name) and
 * lanladex.httpDownloadHost (its address: the file store that block downloads ask over HTTP).
 * Use: {@code StorageStandIn server = StandIn.start();} before the app starts, and
 * {@code StandIn.stop(server);} after the test; {@code server.store} holds what clients sent.
 */
public final class StandIn {

	private static final String[] SETTINGS = { "lanladex.server.proxy", "lanladex.server.proxy.allowedport",
			"lanladex.server.certificate", "lanladex.serverAddresses.blockproxy", "lanladex.httpDownloadHost" };

	private StandIn() {
	}

	public static StorageStandIn start() throws Exception {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		String address = "127." + r.nextInt(1, 255) + "." + r.nextInt(1, 255) + "." + r.nextInt(1, 255);
		StorageStandIn server = new StorageStandIn(address).start();
		System.setProperty(SETTINGS[0], server.getAddress());
		System.setProperty(SETTINGS[1], String.valueOf(StorageStandIn.PORT));
		System.setProperty(SETTINGS[2], StorageStandIn.certificate());
		System.setProperty(SETTINGS[3], "testnet1/" + server.getAddress());
		System.setProperty(SETTINGS[4], server.getAddress());
		return server;
	}

	public static void stop(StorageStandIn server) throws Exception {
		server.stop();
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}
}
