/*
 * Keeps a static offset in milliseconds between a reported server time and the local monotonic
 * clock, with Long.MIN_VALUE marking that it is unset. getServerTime throws TimeNotSetException
 * until setServerTime runs. currentTime falls back to wall-clock time instead.
 */
package codec;

public final class ServerClock {
	private static long offset = Long.MIN_VALUE;

	public static void setServerTime(final long serverNow) {
		// nanoTime is used so that wall-clock adjustments do not shift the derived server time.
		long localNow = System.nanoTime() / 1000000;

		offset = serverNow - localNow;
	}

	public static long getServerTime() {
		if(offset == Long.MIN_VALUE) throw new TimeNotSetException();
		
		long localNow = System.nanoTime() / 1000000;

		return localNow + offset;
	}

	// Server time if known, otherwise the local wall-clock time.
	public static long currentTime() {
		if(offset == Long.MIN_VALUE) {
			return System.currentTimeMillis();
		} else {
			long localNow = System.nanoTime() / 1000000;
			return localNow + offset;
		}
	}

	public static long now() {
		return currentTime();
	}
}
