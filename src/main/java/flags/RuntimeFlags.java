package flags;

/**
 * Switches read while the program runs.
 */
public final class RuntimeFlags {

	/** Strict mode: no retries where a failure should show at once; on outside production. */
	public static boolean strict = Flags.nonProduction;

	private RuntimeFlags() {
	}
}
