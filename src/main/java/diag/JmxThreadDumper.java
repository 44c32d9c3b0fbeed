/*
 * Builds a text dump of every thread through the platform Threading MBean, including the locks
 * each thread waits on or holds, and falls back to the plain dumper when that fails. dumpThreads
 * takes snapshots from collectThreadInfos, groups threads whose stacks are equal under one
 * StackKey, and passes the groups to appendThreads. appendThreads sorts the groups with
 * StateRankComparator and prints each stack once, under the headers of all its threads. A map of
 * live Thread objects, taken before the snapshots, lets a header use Thread.toString while that
 * thread is still alive. The executor's description of scheduled tasks is appended last.
 */
package diag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.State;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.openmbean.CompositeData;

import pool.TaskExecutor;

final class JmxThreadDumper {

    /**
     * Name of the platform Threading MBean that collectThreadInfos invokes dumpAllThreads on; it
     * is built once, when the class loads.
     */
    private static final ObjectName threadingMBean;
    static {
        ObjectName mbean;
        try {
            mbean = new ObjectName("java.lang:type=Threading");
        }
        catch (MalformedObjectNameException e) {
            // The name is a fixed constant, so this cannot depend on input; rethrowing as an Error
            // makes class initialization fail.
            throw new Error(e);
        }
        threadingMBean = mbean;
    }

    /**
     * Returns the full report. On a RuntimeException, an ExceptionInInitializerError or a
     * NoClassDefFoundError it instead returns that failure's stack trace followed by the plain
     * dump. An Error that the MBean server wraps in RuntimeErrorException is unwrapped and thrown.
     */
    static String dumpThreads() {
        try {
            // The LinkedHashMap keeps groups in the order their first thread was collected; the
            // later sort is stable, so groups of equal rank keep that order.
            final Map<StackKey, Set<ThreadSnapshot>> stacks =
                    new LinkedHashMap<StackKey, Set<ThreadSnapshot>>();
            // map live threads by id; a thread may already have
            // terminated by the time its info is printed
            final Map<Long, Thread> threadById = new HashMap<Long, Thread>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                threadById.put(t.getId(), t);
            }

            for (ThreadSnapshot threadSnapshot : collectThreadInfos()) {
                final ThreadInfo threadInfo = threadSnapshot.getThreadInfo();
                // Threads share a group only when their frame arrays are equal element by element.
                // For example, two threads parked in the same method through the same callers
                // share one key and one printed stack.
                final StackKey key = new StackKey(threadInfo.getStackTrace());
                Set<ThreadSnapshot> threadsForStack = stacks.get(key);
                if (threadsForStack == null) {
                    threadsForStack = new LinkedHashSet<ThreadSnapshot>();
                    stacks.put(key, threadsForStack);
                }
                threadsForStack.add(threadSnapshot);
            }

            final StringBuilder output = new StringBuilder();
            appendThreads(stacks, threadById, output);
            return output.append(TaskExecutor.instance.describeScheduled()).toString();
        } catch (RuntimeErrorException rexc) {
            throw rexc.getTargetError();
        } catch (ExceptionInInitializerError e) {
            return describeFailure(e);
        } catch (NoClassDefFoundError e) {
            return describeFailure(e);
        } catch (RuntimeException e) {
            return describeFailure(e);
        }
    }

    /**
     * Puts the throwable's stack trace between banner blocks and appends
     * PlainThreadDumper.dumpAllThreads, so a failure still yields a thread dump.
     */
    private static String describeFailure(Throwable t) {
        StringWriter tStacktrace = new StringWriter();
        PrintWriter tWriter = new PrintWriter(tStacktrace);
        t.printStackTrace(tWriter);
        tWriter.close();
        return
                "########################################################################################\n" +
                "########################################################################################\n" +
                "\n" +
                "Caught exception while compiling JMX stack traces:\n" +
                tStacktrace.toString() +
                "\n" +
                "Falling back to old stack trace formatter\n" +
                "\n" +
                "########################################################################################\n" +
                "########################################################################################\n" +
                "\n" +
                PlainThreadDumper.dumpAllThreads();
    }


    /**
     * Invokes dumpAllThreads with both flags true, which asks for locked monitors and locked
     * synchronizers, and wraps each CompositeData so that the lock details survive. If the call
     * throws a JMException or returns anything but a CompositeData array, the code falls through
     * to ThreadMXBean.getThreadInfo, whose snapshots carry no lock details.
     */
    private static Collection<ThreadSnapshot> collectThreadInfos() {
        final Collection<ThreadSnapshot> result = new LinkedHashSet<ThreadSnapshot>();
        try {
            final MBeanServer mbsc = ManagementFactory.getPlatformMBeanServer();

            final Object[] params = new Object[] { true, true };
            final String[] signature = new String[] { "boolean", "boolean" };

            final Object rsp = mbsc.invoke(threadingMBean, "dumpAllThreads", params, signature);
            if (rsp instanceof CompositeData[]) {
                final CompositeData[] data = (CompositeData[]) rsp;
                for (CompositeData cd : data) {
                    result.add(new ThreadSnapshot(cd));
                }
                return result;
            }
        } catch (JMException e) {
        }

        // fallback: plain thread infos without lock details
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // getThreadInfo gives null for ids whose thread has already ended, so null entries are
        // skipped; Integer.MAX_VALUE asks for the whole stack.
        final ThreadInfo[] arr = threadBean.getThreadInfo(
                threadBean.getAllThreadIds(), Integer.MAX_VALUE);
        for (ThreadInfo threadInfo : arr) {
            if (threadInfo != null) {
                result.add(new ThreadSnapshot(threadInfo));
            }
        }
        return result;
    }

    /**
     * Cache for stateIndexes, filled on first use. It is not synchronized, so concurrent first
     * calls may each build an array, all with the same contents.
     */
    private static int[] stateSwitchMap;
    /**
     * Maps each Thread.State ordinal to a code: NEW 1, RUNNABLE 2, BLOCKED 3, WAITING 4,
     * TIMED_WAITING 5, TERMINATED 6. A slot left at 0 reaches the switch's default branch. Each
     * assignment catches NoSuchFieldError, so a constant missing at runtime leaves its slot at 0
     * instead of failing.
     */
    private static int[] stateIndexes() {
        int[] map = stateSwitchMap;
        if (map == null) {
            map = new int[State.values().length];
            try {
                map[State.BLOCKED.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {}
            try {
                map[State.NEW.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {}
            try {
                map[State.RUNNABLE.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {}
            try {
                map[State.TERMINATED.ordinal()] = 6;
            } catch (NoSuchFieldError ignored) {}
            try {
                map[State.TIMED_WAITING.ordinal()] = 5;
            } catch (NoSuchFieldError ignored) {}
            try {
                map[State.WAITING.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {}
            stateSwitchMap = map;
        }
        return map;
    }

    /**
     * Writes each group as one header line per thread, then the shared frames with the lock lines
     * that belong to each frame, then any locked synchronizers, then a separator of two dashes.
     */
    private static void appendThreads(Map<StackKey, Set<ThreadSnapshot>> stacks,
            final Map<Long, Thread> threadById, final StringBuilder output) {
        final List<Map.Entry<StackKey, Set<ThreadSnapshot>>> entries =
                new ArrayList<Map.Entry<StackKey,Set<ThreadSnapshot>>>(stacks.entrySet());
        // Groups are ordered by their highest-ranked thread, highest first. For example, a group
        // with a BLOCKED thread (rank 5) comes before one whose threads are all RUNNABLE in native
        // code (rank 3).
        Collections.sort(entries, new StateRankComparator());

        for (Map.Entry<StackKey, Set<ThreadSnapshot>> entry : entries) {
            final StackTraceElement[] stack = entry.getKey().frames;
            final Set<ThreadSnapshot> threads = entry.getValue();

            for (ThreadSnapshot ti : threads) {
                final ThreadInfo threadInfo = ti.getThreadInfo();
                // A thread that exited after the map was built has no Thread object, so its header
                // uses the name and id from the ThreadInfo.
                final Thread currentThread = threadById.get(threadInfo.getThreadId());
                if (currentThread != null) {
                    output.append(currentThread.toString());
                } else {
                    output.append(threadInfo.getThreadName() + " Id=" + threadInfo.getThreadId());
                }

                output.append(" " + threadInfo.getThreadState());
                if (threadInfo.getLockName() != null) {
                    output.append(" on " + threadInfo.getLockName());
                }
                if (threadInfo.getLockOwnerName() != null) {
                    output.append(
                            " owned by \"" + threadInfo.getLockOwnerName() +
                            "\" Id=" + threadInfo.getLockOwnerId());
                }
                if (threadInfo.isSuspended()) {
                    output.append(" (suspended)");
                }
                if (threadInfo.isInNative()) {
                    output.append(" (in native)");
                }
                output.append('\n');
            }
            int i = 0;
            for (i = 0; i < stack.length; i++) {
                StackTraceElement ste = stack[i];
                output.append("\tat " + ste + "\n");

                for (ThreadSnapshot ti : threads) {
                    final ThreadInfo threadInfo = ti.getThreadInfo();
                    final LockInfo lock = ti.getLockInfo();
                    // Only the top frame gets a blocked-on or waiting-on line, and only for
                    // snapshots that carry a lockInfo; snapshots from the ThreadInfo fallback have
                    // none. Codes 4 and 5 print the same text.
                    if (i == 0 && lock != null) {
                        State ts = threadInfo.getThreadState();
                        switch (stateIndexes()[ts.ordinal()]) {
                        case 3:
                            output.append("\t-  Thread " +
                                    threadInfo.getThreadId() + " blocked on " + lock);
                            output.append('\n');
                            break;
                        case 4:
                            output.append("\t-  Thread " +
                                    threadInfo.getThreadId() + " waiting on " + lock);
                            output.append('\n');
                            break;
                        case 5:
                            output.append("\t-  Thread " +
                                    threadInfo.getThreadId() + " waiting on " + lock);
                            output.append('\n');
                            break;
                        default:
                            break;
                        }
                    }

                    // A held monitor is printed under the frame that locked it: its recorded depth
                    // must equal this frame index and its frame must equal this one. A monitor
                    // with a negative depth matches no index.
                    for (LockedMonitor mi : ti.getLockedMonitors()) {
                        if (mi.stackDepth == i && ste.equals(mi.stackFrame)) {
                            output.append("\t-  Thread " +
                                    threadInfo.getThreadId() + " acquired " + mi);
                            output.append('\n');
                        }
                    }
                }
            }
            {
                // Set true once the blank line before the synchronizer listing is written, so that
                // line appears once per group, and only in groups where some thread holds
                // synchronizers.
                boolean first = false;
                for (ThreadSnapshot ti : threads) {
                    LockInfo[] locks = ti.getLockedSynchronizers();
                    if (locks.length > 0) {
                        if (!first) { // print only once
                            first = true;
                            output.append('\n');
                        }
                        output.append("\tThread "+
                                ti.getThreadInfo().getThreadId() +
                                ": Number of locked synchronizers = " + locks.length);
                        output.append('\n');
                        for (LockInfo li : locks) {
                            output.append("\t- " + li);
                            output.append('\n');
                        }
                    }
                }
            }
            output.append("\n--\n\n");
        }
    }

}
