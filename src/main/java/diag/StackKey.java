/*
 * Wraps a stack frame array as a map key with value semantics: two keys are equal when their
 * arrays hold equal frames in the same order.
 */
package diag;

import java.util.Arrays;

public final class StackKey {

    final StackTraceElement[] frames;

    public StackKey(StackTraceElement[] frames) {
        this.frames = frames;
    }

    @Override
	public final boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                ? Arrays.equals(frames, ((StackKey) other).frames)
                        : false;
    }

    @Override
	public final int hashCode() {
        return Arrays.hashCode(frames);
    }
}
