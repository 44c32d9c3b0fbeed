/*
 * Three device states, where ONLINE and GREEN_MODE count as active, each stored as a single
 * ordinal byte.
 */
package com.lanladex.device;

import java.nio.ByteBuffer;

/**
 * Holds status of a device
 */
public enum DeviceState {
	/**
	 * Declaration order sets each state's byte, so reordering changes the stored values.
	 */
	ONLINE, OFFLINE, GREEN_MODE ;

	public final void writeTo(final ByteBuffer buffer) {
		buffer.put((byte) this.ordinal());
	}

	public static DeviceState readFrom(final ByteBuffer buffer) {
		return values()[buffer.get()];
	}

	public final boolean isActive() {
		return this == ONLINE || this == GREEN_MODE ;
	}
}
