package app.codec2;

/**
 * Bits of a flags byte.
 */
public final class ByteFlags {
	private ByteFlags() {
	}

	public static boolean isSet(byte flags, byte flag) {
		return (flags & flag) != 0;
	}

	/** The flags with flag set when on is true, cleared otherwise. */
	public static byte set(byte flags, byte flag, boolean on) {
		return (byte) (on ? flags | flag : flags & ~flag);
	}

	public static byte clear(byte flags, int flag) {
		return (byte) (flags & ~flag);
	}
}
