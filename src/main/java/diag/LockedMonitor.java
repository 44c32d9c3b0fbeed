package diag;

/**
 * The <tt>LockedMonitor</tt> class represents an
 * object monitor that a thread has locked.
 *
 */
public final class LockedMonitor extends LockInfo {
    /**
     * A negative stackDepth means no frame is known. JmxThreadDumper reads both package-private
     * fields directly to place the monitor under a printed frame.
     */
    int stackDepth;
    StackTraceElement stackFrame;

    /**
     * Constructs a <tt>LockedMonitor</tt> object.
     * @param className  the fully qualified name of the class of the lock object
     * @param identityHashCode  the {@link System#identityHashCode} of this lock object
     * @param stackDepth  the depth in the stack trace where the object monitor was locked
     * @param stackFrame  the stack frame that locked the object monitor
     *
     * @throws IllegalArgumentException
     * <ul>
     * <li>if <tt>stackDepth</tt> is negative and the
     *     <tt>stackFrame</tt> is not <tt>null</tt>
     * </li>
     * <li>if <tt>stackDepth</tt> is greater than or equal to zero and the
     *     <tt>stackFrame</tt> is <tt>null</tt>
     * </li>
     * </ul>
     */
    public LockedMonitor(String className, int identityHashCode,
            int stackDepth,
            StackTraceElement stackFrame) {
        super(className, identityHashCode);
        // Depth and frame must agree: depth 0 or more needs a frame, and a negative depth forbids
        // one.
        if (stackDepth >= 0 && stackFrame == null) {
            throw new IllegalArgumentException("Parameter stackDepth is " +
                    stackDepth + " but stackFrame is null");
        }
        if (stackDepth < 0 && stackFrame != null) {
            throw new IllegalArgumentException("Parameter stackDepth is " +
                    stackDepth + " but stackFrame is not null");
        }

        this.stackDepth = stackDepth;
        this.stackFrame = stackFrame;
    }
}
