/*
 * Enumerates time periods. advanceUntil steps a calendar by one period at a time, and unitSize
 * gives a fixed length in milliseconds. A period travels as a two-byte ordinal, so constant order
 * is the wire format.
 */
package app.access;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Enumerates time periods.
 */
public enum Period {

    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH;

/**
 * @return <code>start</code> advanced by whole periods until it lies after <code>time</code>.
 */
    public final Calendar advanceUntil(final long time, final long start) {
        // starttime keeps the original day of month for the MONTH case while stime is stepped.
        final Calendar starttime=Calendar.getInstance();
        starttime.setTimeInMillis(start);
        final Calendar stime = Calendar.getInstance();
        stime.setTimeInMillis(start);
        final Calendar until = Calendar.getInstance();
        until.setTimeInMillis(time);
        // Steps until stime is strictly after time; if start is already after time, it is returned
        // unchanged.
        while (!stime.after(until)) {
            switch(this) {
                case MINUTE:
                    stime.add(Calendar.MINUTE, 1);
                    break;
                case HOUR:
                    stime.add(Calendar.HOUR_OF_DAY, 1);
                    break;
                case DAY:
                    stime.add(Calendar.DATE, 1);
                    break;
                case WEEK:
                    stime.add(Calendar.WEEK_OF_YEAR, 1);
                    break;
                case MONTH:
                    stime.add(Calendar.MONTH, 1);
                    // Adding a month clamps day 31 to 28 in a 28-day month. This restores the
                    // start day when the new month has it, so the next step lands on day 31, not
                    // 28.
                    if (stime.get(Calendar.DATE) < starttime.get(Calendar.DATE)) {
                        stime.set(Calendar.DATE, Math.min(stime.getActualMaximum(Calendar.DATE), starttime.get(Calendar.DATE)));
                    }
                    break;
            }
        }
        return stime;
    }

    /** The length of one period in milliseconds; a month counts as 30 days. */
    public final long unitSize() {
        switch (this) {
            case MINUTE:
                return 60000L;
            case HOUR:
                return 3600000L;
            case DAY:
                return 86400000L;
            case WEEK:
                return 7 * 86400000L;
            default:
                // MONTH falls to this default of 30 days.
                return 30 * 86400000L;
        }
    }

    public static Period read(final ByteBuffer b) {
        // The short indexes values() directly, so a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return values()[b.getShort()];
    }

    public final void write(final ByteBuffer b) {
        assert ordinal() < Short.MAX_VALUE;
        b.putShort((short) ordinal());
    }

}
