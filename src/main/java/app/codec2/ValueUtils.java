package app.codec2;

import java.util.Arrays;
import java.util.Random;

/**
 * Null-safe equality and bit flags.
 */
public final class ValueUtils {
	public static final Random random = new Random();

	private ValueUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static boolean areEqual(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean equalTags(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean isSame(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean matches(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean equalBytes(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean sameBytes(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean hasFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}

	public static boolean hasFlag(byte flags, byte flag) {
		return (flags & flag) != 0;
	}

	public static boolean isFlagSet(byte flags, byte flag) {
		return (flags & flag) != 0;
	}

	public static boolean matches(byte flags, byte flag) {
		return (flags & flag) != 0;
	}

	/** The flags with flag set when on is true, cleared otherwise. */
	public static byte setFlag(byte flags, byte flag, boolean on) {
		return (byte) (on ? flags | flag : flags & ~flag);
	}

	public static byte withFlag(byte flags, byte flag, boolean on) {
		return setFlag(flags, flag, on);
	}
}
