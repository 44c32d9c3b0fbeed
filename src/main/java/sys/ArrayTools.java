package sys;

import java.util.Arrays;

public final class ArrayTools {
	private ArrayTools() {
	}

	public static int hashBytes(byte[] bytes) {
		return Arrays.hashCode(bytes);
	}

	/** The elements' strings separated by ", ". */
	public static String join(Object[] elements) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < elements.length; i++) {
			if (i > 0) {
				out.append(", ");
			}
			out.append(elements[i]);
		}
		return out.toString();
	}
}
