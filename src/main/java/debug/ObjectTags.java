package debug;

/**
 * Short tags that name an object in log and debug output.
 */
public final class ObjectTags {
	private ObjectTags() {
	}

	/** Appends "SimpleName@hash{" for the object, the hash being its identity hash in hex. */
	public static void appendShortTag(Object object, StringBuilder builder) {
		builder.append(object.getClass().getSimpleName()).append('@')
				.append(Integer.toHexString(System.identityHashCode(object))).append('{');
	}
}
