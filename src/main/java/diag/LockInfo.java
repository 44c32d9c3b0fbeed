package diag;

import javax.management.openmbean.CompositeData;

/**
 * Holds a lock's class name and identity hash. toString gives, for example, className
 * "java.lang.Object" with hash 255 as "java.lang.Object@ff".
 */
public class LockInfo {

    private String className;
    private int identityHashCode;

    /**
     * Constructs a <tt>LockInfo</tt> object.
     * @param className  the fully qualified name of the class of the lock object
     * @param identityHashCode  the {@link System#identityHashCode} of the lock object
     */
    public LockInfo(String className, int identityHashCode) {
        if (className == null) {
            throw new NullPointerException("Parameter className cannot be null");
        }
        this.className = className;
        this.identityHashCode = identityHashCode;
    }

    /**
     * Returns a String representing the lock.
     */
    @Override
	public String toString() {
        return className + '@' + Integer.toHexString(identityHashCode);
    }

    /** Creates the lock info based on a composite data. */
    public static LockInfo fromCompositeData(CompositeData cd) {
        // A null composite gives null, which callers filter out. A null identityHashCode value
        // fails on unboxing.
        return
        cd == null
        ? null
        : new LockInfo(
                (String) cd.get("className"),
                (Integer) cd.get("identityHashCode")
                );
    }
}
