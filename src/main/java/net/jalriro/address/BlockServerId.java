/*
 * Wraps an int server id that is read from and written to a buffer as four bytes. Two sentinel
 * instances mark unassigned and unknown ids.
 */
package net.jalriro.address;

import java.nio.ByteBuffer;

public final class BlockServerId {

	/**
	 * equals compares only the value, so an id read from a buffer as -1 or -2 equals these
	 * sentinels.
	 */
	public static final BlockServerId UNASSIGNED = new BlockServerId(-1);
	public static final BlockServerId UNKNOWN = new BlockServerId(-2);
	
	private final int value;
	
	private BlockServerId(int value) {
		this.value = value;
	}
	
	public static BlockServerId read(ByteBuffer buffer) {
		return new BlockServerId(buffer.getInt());
	}

	public final void write(ByteBuffer buffer) {
		buffer.putInt(this.value);
	}
	
	@Override
	public final int hashCode() {
		return value;
	}

	@Override
	public final boolean equals(Object o) {
		assert (o instanceof BlockServerId);
		BlockServerId other = (BlockServerId) o;
		return value == other.value;
	}
	
	@Override
	public final String toString() {
		return "blockServerId " + String.valueOf(value);
	}
}
