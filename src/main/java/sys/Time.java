package sys;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Monotonic time helpers, measured from shortly before this class was loaded.
 */
public final class Time
{
    // timestamps start near zero when this class is loaded, not at 00:00:00.000 January 1st, 1970
    private static final long nanoStart, epochOffsetMillis;

    static
    {
        // we take our epoch to be one second in the past, to be guaranteed to get positive values
        final long reset = 1000L * 1000L * 1000L;
        // Moved one second back, so nanoTime and millis start near one second and stay positive.
        nanoStart = System.nanoTime() - reset;
        epochOffsetMillis = System.currentTimeMillis() - (System.nanoTime() - nanoStart) / (1000L * 1000L);
    }

    /**
     * @return monotonically increasing nano time, starting one second before this class was loaded.
     * @see java.lang.System#nanoTime()
     */
    public static long nanoTime()
    {
        return System.nanoTime() - nanoStart;
    }

    /**
     * @return milliseconds on the same scale as {@link #nanoTime()}.
     */
    public static long millis()
    {
        final long nanos = System.nanoTime() - nanoStart;
        final long millis = nanos / (1000L * 1000L);
        return millis;
    }

    /**
     * Formats a duration given in nanoseconds with a unit of ns, us, ms or s.
     */
    public static String formatDuration(long nanos){
        // Divides by 1000 while above 1000, up to seconds. For example, 1,500,000 gives "1.5ms",
        // exactly 1000 gives "1,000ns", and 2,000,000,000,000 gives "2,000s".
        double out = nanos;
        int exponent = 0;
        while(out > 1000 && exponent < 3){
            out /= 1000;
            exponent++;
        }
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        return format.format(out)+(exponent < 3 ? "num".charAt(exponent) : "")+"s";
    }

    /**
     * Waits on the lock until the condition holds, re-testing it whenever the lock is notified.
     *
     * @param lock to share with other threads, for us to call lock.wait(long)
     * @param timeoutMs the maximum number of milliseconds to wait, or 0 to wait practically forever
     * @throws java.util.concurrent.TimeoutException if the condition did not hold after timeoutMs milliseconds
     * @throws java.lang.InterruptedException if the thread was interrupted
     * @see java.lang.Object#wait(long)
     */
    public static void waitUntil(final Object lock, long timeoutMs, Condition2 condition)
        throws TimeoutException
    {
        try
        {
            // Zero or a huge timeout is capped 10 below Long.MAX_VALUE, so adding 10 in the wait
            // call cannot overflow.
            long remaining = timeoutMs == 0 || timeoutMs > Long.MAX_VALUE - 10 ? Long.MAX_VALUE - 10 : timeoutMs;
            synchronized (lock)
            {
                long before = Time.millis();
                boolean success;

                success = condition.test();
                // An interrupted thread gets InterruptedException even when the condition already
                // holds. Otherwise the interrupt surfaces from wait.
                if (success && Thread.interrupted())
                    throw new InterruptedException();

                while (remaining > 0 && !success)
                {
                    // The wait can end early on a notify or spuriously, so the condition is
                    // re-tested after every wake.
                    lock.wait(10 + remaining);
                    final long now = Time.millis();
                    // subtract only the time elapsed since the previous check
                    remaining -= Math.max(0, now - before);
                    success = condition.test();
                    before = now;
                }

                if (!success)
                    throw new TimeoutException("Waited for more than " + timeoutMs + "ms");
            }
        }
        catch (final Throwable e)
        {
            // Checked exceptions, including TimeoutException and InterruptedException, escape
            // undeclared through rethrow.
            throw rethrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        // The cast is erased, so the original throwable is thrown unchanged. The caller writes
        // throw rethrow(e) so the compiler sees the method end.
        throw (T)e;
    }
}
