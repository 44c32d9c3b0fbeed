package diag;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import pool.TaskExecutor;

/**
* Prints the current threads with their complete stacktraces, using the
* standard stacktrace feature in the JDK. Threads sharing the same stack
* are grouped together.
*
* @see diag.ThreadDumps
*
*/
public final class PlainThreadDumper {

    /**
     * Looks for stacktrace information of a throwable and all its sub exception
     * causes. Separates the throwables with a line of "X" signs.
     *
     * @param exceptions
     *            throwable objects
     * @return a comprehensive string with stacktrace information
     */
    public static String buildReport(Throwable... exceptions) {
        // Null throwables are skipped. The X separator appears only between two reports. Once the
        // text exceeds 100000 characters, the remaining throwables are dropped.
        String report = "Reporting thread: " + Thread.currentThread().toString();
        String sep = "\n";
        for (Throwable e : exceptions) {
            if (e == null) continue;
            report += sep + stackTraceOf(e);
            sep = "\r\n\r\n\r\nXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\r\n";
            // stop once the report gets too long
            if (report.length() > 100000) {
                return report;
            }
        }
        return report;
    }

    /**
     * @param t
     *            the original throwable
     * @return a pretty string of all relevant stacktrace information of this
     *         throwable and all its causes
     */
    public static String stackTraceOf(Throwable t) {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final PrintStream w = new PrintStream(o);
        t.printStackTrace(w);
        // Follows the cause chain and stops at a throwable that is its own cause. printStackTrace
        // already lists causes, so each cause appears again in full after a dashed line.
        while (t != t.getCause() && t.getCause() != null) {
            w.println("\n--------------------------------------------\n");
            t = t.getCause();
            t.printStackTrace(w);
        }
        w.flush();
        // Both the PrintStream and this String use the platform default charset.
        return new String(o.toByteArray());
    }

    /**
     * @return stacktraces of all threads rendered as a string
     */
    public static String dumpAllThreads() {
        // Three buffers order the output: w for other threads, w2 for waiting or sleeping, w3 for
        // parked or accepting. Within a buffer the order follows HashMap iteration and is
        // unspecified.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream w = new PrintStream(out);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        PrintStream w2 = new PrintStream(out2);
        ByteArrayOutputStream out3 = new java.io.ByteArrayOutputStream();
        PrintStream w3 = new PrintStream(out3);

        Set<Entry<Thread, StackTraceElement[]>> set = stacks.entrySet();

        // look for duplicate stacks
        // because there could be a lot of threads with the same
        // stack traces
        Map<StackKey,Set<Thread>> groupedByStackMap = new HashMap<StackKey,Set<Thread>>();
        Set<Thread> threadsPerStack;
        // group threads based on stack
        for (Entry<Thread, StackTraceElement[]> e : set) {
            Thread t = e.getKey();
            StackTraceElement[] stack = e.getValue();

            // Entries with a null thread or stack are skipped rather than grouped.
            if (t != null && stack != null) {
                StackKey key = new StackKey(stack);
                threadsPerStack = groupedByStackMap.get(key);
                if (threadsPerStack == null) {
                    threadsPerStack = new HashSet<Thread>();
                    groupedByStackMap.put(key, threadsPerStack);
                }
                threadsPerStack.add(t);
            }
        }

        PrintStream appendTo;
        // now print the stack traces
        for (Entry<StackKey, Set<Thread>> entry : groupedByStackMap.entrySet()) {
            try {
                StackTraceElement[] stack = entry.getKey().frames;
                Set<Thread> threads = entry.getValue();
                if (stack == null || threads == null) {
                    continue;
                }

                // An empty stack yields "", which matches no suffix and goes to the first buffer.
                String methodName = stack.length > 0 ? stack[0].getMethodName(): "";
                // parked or accepting threads go last, waiting or sleeping
                // threads before them, all others first
                boolean prob;

                // Only the top frame's method name is tested. The park and accept suffixes are
                // checked before wait and sleep. The match is case-sensitive, so epollWait lands
                // in w3, not w2.
                prob = methodName.endsWith("park")
                        || methodName.endsWith("epollWait")
                        || methodName.endsWith("accept0")
                        || methodName.endsWith("socketAccept");
                if (prob) appendTo = w3;
                else {
                    prob = methodName.endsWith("wait") || methodName.endsWith("sleep");
                    if (prob) appendTo = w2;
                    else appendTo = w;
                }
                appendGroup(threads, stack, appendTo);
            }
            catch (NullPointerException npe) {
                // A failure in one group is printed to stderr. The remaining groups are still
                // written, though part of the failing group may already be in its buffer.
                npe.printStackTrace();
            }
        }
        String report = new String(out.toByteArray())
                + new String(out2.toByteArray())
                + new String(out3.toByteArray());
        report += TaskExecutor.instance.describeScheduled();
        return report;
    }

    private static void appendGroup(Collection<Thread> threads, StackTraceElement[] stack, PrintStream out) {
        for (Thread t : threads) {
            out.println("Thread: " + t.toString());
        }
        // Frames end with \r\n, while println uses the platform line separator.
        for (int i = 0; i < stack.length; i++) {
            out.print("\tat " + stack[i] + "\r\n");
        }
        out.println("\r\n--\r\n");
    }
}
