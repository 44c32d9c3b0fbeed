package app.network;

import app.access.MachineId;
import app.platform.PlatformSettings;
import app.security.SymmetricKey;
import callbacks.DefaultMessageSender;
import callbacks.KeyPairResult;
import net.jalriro.address.DefaultProxyEndpointSource;
import net.talletra.ConnectionDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import storage2.FileCache;

import java.nio.ByteBuffer;

/**
 * The machine id that the servers gave this host, read from its record in the machine file; a
 * host without one asks the servers for it (the machine key request) and keeps it there. Null while
 * the servers could not be asked. The id is also the stamp that marks the ids this host creates.
 */
public final class MachineState {
	private static final Logger LOG = LoggerFactory.getLogger(MachineState.class);

	/** Record type of the machine id in the machine file. */
	static final int MACHINE_ID_RECORD = 9;

	/** How long the servers may take to answer the machine key request (they make a key pair for it). */
	private static final int REGISTER_TIMEOUT_MS = 30000;

	public final MachineId machineId;

	MachineState(FileCache store, PlatformSettings settings, String hostName) {
		byte[] data = store.readData(MACHINE_ID_RECORD);
		if (data == null) {
			MachineId id = register(settings, hostName);
			if (id != null) {
				ByteBuffer record = ByteBuffer.allocate(4);
				id.write(record);
				store.append(MACHINE_ID_RECORD, data = record.array());
			}
		}
		this.machineId = data == null ? null : MachineId.read(ByteBuffer.wrap(data));
	}

	/** Sends this host's name and a new key of its own; the answer carries the machine id. */
	private static MachineId register(PlatformSettings settings, String hostName) {
		KeyPairResult result = new KeyPairResult();
		new DefaultMessageSender(new ConnectionDispatcher(new DefaultProxyEndpointSource(settings), "Acme"))
				.sendSymmetricKey(result, SymmetricKey.createDefault(), hostName, 0);
		try {
			result.awaitWithTimeout(REGISTER_TIMEOUT_MS);
			return result.getMachineId();
		} catch (Exception e) {
			// A timeout, the servers' refusal or a connection error (which the wait passes on
			// undeclared): the host starts without an id.
			LOG.warn("No machine id from the servers", e);
			return null;
		}
	}

	public final MachineState getStampSource() {
		return this;
	}

	/** The stamp for new ids: the machine id's value, 0 while the host has none. */
	public final int getStamp() {
		return machineId == null ? 0 : machineId.getValue();
	}
}
