/*
 * Lists data centers, stored in buffers as one byte holding the ordinal. Reordering or inserting
 * constants changes what stored bytes mean.
 */
package net.jalriro.address;

import java.nio.ByteBuffer;

public enum DataCenter {
	TESTNET1,
	TESTNET2,
	TESTNET3,
	TESTNET4,
	TESTNET5,
	FALKENSTEIN,
	VOLLMAR,
	OVH,
	LEASEWEB,
	ATRILA,
	NURNBERG,
    ROUBAIX,
	UNUSED3,
	UNUSED4,
	UNUSED5,
	UNKNOWN
	
	;

	public static DataCenter read(ByteBuffer buffer) {
		final DataCenter[] values = DataCenter.values();
		// get() is signed, so a byte above 127 arrives negative and the range check rejects it.
		final int index = buffer.get();
		if (index < 0 || index >= values.length)
			throw new IllegalArgumentException("No DataCenter is mapped to given index: " + index);
		return values[index];
	}

	public final void write(ByteBuffer buffer) {
		buffer.put((byte) ordinal());
	}
}
