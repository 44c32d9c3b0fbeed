package app.network;

import app.access.MachineId;
import storage2.FileCache;

import java.nio.ByteBuffer;

/**
 * The machine id that the servers gave this host, read from its record in the machine file; null
 * while the host has none. The id is also the stamp that marks the ids this host creates.
 */
public final class MachineState {
	/** Record type of the machine id in the machine file. */
	static final int MACHINE_ID_RECORD = 9;

	public final MachineId machineId;

	MachineState(FileCache store) {
		byte[] data = store.readData(MACHINE_ID_RECORD);
		this.machineId = data == null ? null : MachineId.read(ByteBuffer.wrap(data));
	}

	public final MachineState getStampSource() {
		return this;
	}

	/** The stamp for new ids: the machine id's value, 0 while the host has none. */
	public final int getStamp() {
		return machineId == null ? 0 : machineId.getValue();
	}
}
