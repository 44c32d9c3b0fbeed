package standin.storage;

import app.access.MachineId;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import messages2.KeyPairMessage;
import messages2.MessageTypes;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage stand-in's machine kind (see {@link StorageStandIn}): a host without a machine id
 * sends its name and a key of its own (SymmetricKeyMessage, 36) and gets a key pair of its own and
 * the next free machine id (KeyPairMessage). {@link #machines} keeps each id's host name.
 */
final class MachineKinds {

	/** Machine id to the name of the host it was given to. */
	final Map<Integer, String> machines = new ConcurrentHashMap<>();

	static MachineKinds register(StorageStandIn s) {
		MachineKinds m = new MachineKinds();
		s.register(MessageTypes.MACHINE_TYPE, (byte) 36, call -> {
			Serializer.readDouble(call.in);
			Serializer.readInt(call.in);
			String name = call.in.get() == 0 ? "" : Serializer.readString(call.in);
			int id;
			synchronized (m.machines) {
				id = m.machines.size() + 1;
				m.machines.put(id, name);
			}
			KeyPair keys = new KeyPair();
			call.reply(new KeyPairMessage(keys.privateKey, keys.publicKey, MachineId.read(ByteBuffer.allocate(4).putInt(id).flip())));
		});
		return m;
	}
}
