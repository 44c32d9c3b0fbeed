package app.report;

import app.report.model.ProblemReport;
import app.report.model.ProblemReportService;

import net.talletra.ChannelDispatcher;
import net.jalriro.address.SharedProxyClient;

import sys.Time;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports problems; non-critical reports are rate limited.
 * 
 */
public class ErrorReporter
{
    /**
     * Non-critical reports share one static counter and window across every instance.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(ErrorReporter.class);

    /** Allow max 6 reports per hour. */
    private static int reportCount;
    private static long windowStart = Time.millis();

    private ProblemReportService reporter;

    public ErrorReporter()
    {
        this(SharedProxyClient.getInstance());
    }

    private ErrorReporter(ChannelDispatcher d)
    {
        this.reporter = new ProblemReportService(d);
    }

    /**
     * @return true if a report is allowed, false otherwise.
     */
    private static synchronized boolean allowReport()
    {
        boolean allow = true;

        // Up to six reports pass within the window that began at windowStart. After that, one is
        // refused until more than 3,600,000 ms (60 * 60 * 1000) have passed since windowStart.
        if (reportCount < 6 && Time.millis() - windowStart <= (60L * 60 * 1000))
        {
            reportCount++;
        }
        else
        {
            long now = Time.millis();

            if (now - windowStart > (60L * 60 * 1000))
            {
                // start new window
                windowStart = now;
                // A new window opens only on the first report after the hour, and that report
                // counts as 1, so five more can follow.
                reportCount = 1; // this report
            }
            else
            {
                allow = false;
            }
        }
        return allow;
    }

    /**
     * Send a report.
     * 
     * @param e description of the problem.
     */
    public final void report(final ProblemReport e)
    {
        try
        {
            // Critical reports skip the limit and, because of the short-circuit, use no slot.
            if (e.isCritical() || allowReport())
            {
                getReporter().sendReport(e);
            }
        }
        catch (Throwable t)
        {
            // Any failure, including a runtime error from sending, is logged here and never
            // reaches the caller.
            LOG.error("Could not report " + e, t);
        }

    }

    public final void reportIfAllowed(ProblemReport e)
    {
        // Unlike report, failures from sending reach the caller.
        if (e.isCritical() || allowReport())
        {
            getReporter().sendReport(e);
        }
    }

    /**
     * create reporter lazily
     * 
     * @return ProblemReportService
     */
    private synchronized ProblemReportService getReporter()
    {
        if (this.reporter == null)
        {
            this.reporter = new ProblemReportService(SharedProxyClient
                    .getInstance());
        }
        return this.reporter;
    }

    public final void report(String description, String stackTrace)
    {
        try
        {
            report(new ProblemReport(description, stackTrace));
        }
        catch (Throwable t)
        {
            LOG.error("Could not report " + description + "\n" + stackTrace, t);
        }

    }
}
