/*
 * Chooses the dumper once: if the class javax.management.MBeanServer loads, dump uses the JMX
 * dumper; otherwise it uses the plain stack-trace dumper.
 */
package diag;

public final class ThreadDumps {

    private static final boolean jmxAvailable;

    static {
        boolean tmp = false;
        try {
            Class.forName("javax.management.MBeanServer");
            tmp = true;
        }
        catch (ClassNotFoundException e) {
            // JMX is not available, use the plain dumper
        }
        jmxAvailable = tmp;
    }

    public static String dump() {
        return jmxAvailable ? JmxThreadDumper.dumpThreads(): PlainThreadDumper.dumpAllThreads();
    }

}
