/*
 * Holds one thread's ThreadInfo together with the lock it waits on, the monitors it holds with the
 * frame that locked each, and the synchronizers it holds. The CompositeData constructor reads
 * those details and checks for each key first, while the ThreadInfo constructor leaves them empty.
 * Empty results share static zero-length arrays, so the getters never return a null array; they
 * return the stored arrays without copying them.
 */
package diag;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.openmbean.CompositeData;

/**
* Wraps a {@link ThreadInfo} together with the lock details read from
* its composite data, if available.
* @see javax.management.openmbean.CompositeData
*/
public class ThreadSnapshot {

    /**
     * Shared empty arrays; being zero-length, they cannot be changed through the getters.
     */
    private static final LockedMonitor[] NO_MONITORS = new LockedMonitor[0];
    private static final LockInfo[] NO_SYNCHRONIZERS = new LockInfo[0];

    private final ThreadInfo threadInfo;
    private final LockInfo lockInfo;
    private final LockedMonitor[] lockedMonitors;
    private final LockInfo[] lockedSynchronizers;

    /**
     * Constructs an <tt>ThreadSnapshot</tt> object without lock details.
     *
     * @param threadInfo {@link ThreadInfo} object, must not be <tt>null</tt>.
     */
    public ThreadSnapshot(ThreadInfo threadInfo) {
        // The check runs only with assertions enabled; otherwise a null ThreadInfo is stored as
        // given.
        assert threadInfo != null : "threadInfo is null";
        this.threadInfo = threadInfo;
        this.lockInfo = null;
        this.lockedMonitors = NO_MONITORS;
        this.lockedSynchronizers = NO_SYNCHRONIZERS;
    }

    /**
     * Builds a snapshot from a ThreadInfo composite, such as the elements returned by the MBean's
     * dumpAllThreads.
     */
    public ThreadSnapshot(CompositeData compositeData) {

        this.threadInfo = ThreadInfo.from(compositeData);

        // Each lock key is looked up in the composite type before it is read, because
        // CompositeData.get throws for a key the type lacks; a composite without the key yields
        // the empty value instead.
        Set<String> keys = compositeData.getCompositeType().keySet();
        if (keys.contains("lockInfo")) {
            // The value may be null when the thread waits on nothing; fromCompositeData turns null
            // into a null lockInfo.
            CompositeData cd = (CompositeData) compositeData.get("lockInfo");
            this.lockInfo = LockInfo.fromCompositeData(cd);
        }
        else {
            this.lockInfo = null;
        }
        if (keys.contains("lockedMonitors")) {
            CompositeData[] lockedMonitorsArr = (CompositeData[]) compositeData.get("lockedMonitors");
            if (lockedMonitorsArr.length > 0) {
                final List<LockedMonitor> list =
                        new ArrayList<LockedMonitor>();
                for (CompositeData cd : lockedMonitorsArr) {
                    LockedMonitor m = null;
                    if (cd != null) {
                        StackTraceElement ste = null;
                        // A missing locked frame leaves ste null, which LockedMonitor accepts only
                        // with a negative depth. A non-negative depth with no frame makes its
                        // constructor throw IllegalArgumentException; dumpThreads catches that as
                        // a RuntimeException and falls back to the plain dump.
                        CompositeData lockedStackFrame =
                                (CompositeData) cd.get("lockedStackFrame");
                        if (lockedStackFrame != null) {
                            String declaringClass =
                                    (String) lockedStackFrame.get("className");
                            String methodName =
                                    (String) lockedStackFrame.get("methodName");
                            String fileName =
                                    (String) lockedStackFrame.get("fileName");
                            int lineNumber =
                                    (Integer) lockedStackFrame.get("lineNumber");
                            ste = new StackTraceElement(declaringClass,
                                    methodName,
                                    fileName,
                                    lineNumber);
                        }
                        // lockedStackDepth becomes the stackDepth that appendThreads compares
                        // against each frame index.
                        m = new LockedMonitor(
                                (String) cd.get("className"),
                                (Integer) cd.get("identityHashCode"),
                                (Integer) cd.get("lockedStackDepth"),
                                ste);
                    }
                    // Null composite entries leave m null and are dropped, so the array can be
                    // shorter than the input.
                    if (m != null) {
                        list.add(m);
                    }
                }
                this.lockedMonitors =
                        list.toArray(new LockedMonitor[list.size()]);
            }
            else {
                this.lockedMonitors = NO_MONITORS;
            }
        }
        else {
            this.lockedMonitors = NO_MONITORS;
        }

        if (keys.contains("lockedSynchronizers")) {
            CompositeData[] lockedSynchronizersArr =
                (CompositeData[]) compositeData.get("lockedSynchronizers");
            if (lockedSynchronizersArr.length > 0) {
                final List<LockInfo> list = new ArrayList<LockInfo>();
                for (CompositeData cd : lockedSynchronizersArr) {
                    LockInfo m = LockInfo.fromCompositeData(cd);
                    // fromCompositeData returns null for a null entry, and such entries are
                    // dropped here.
                    if (m != null) {
                        list.add(m);
                    }
                }
                this.lockedSynchronizers =
                        list.toArray(new LockInfo[list.size()]);
            }
            else {
                this.lockedSynchronizers = NO_SYNCHRONIZERS;
            }
        }
        else {
            this.lockedSynchronizers = NO_SYNCHRONIZERS;
        }
    }

    /**
     * @return {@link ThreadInfo} object
     */
    public final ThreadInfo getThreadInfo() {
    	return this.threadInfo;
    }

    /**
     * @return the lock this thread is blocked or waiting on, or <tt>null</tt>
     */
    public final LockInfo getLockInfo() {
    	return this.lockInfo;
    }

    /**
     * @return all monitors this thread is holding
     */
    public final LockedMonitor[] getLockedMonitors() {
    	return this.lockedMonitors;
    }

    /**
     * @return synchronizers locked by this thread, if any.
     */
    public final LockInfo[] getLockedSynchronizers() {
    	return this.lockedSynchronizers;
    }
}
