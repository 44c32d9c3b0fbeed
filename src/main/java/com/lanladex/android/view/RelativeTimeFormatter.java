/*
 * Turns the age of a millisecond time stamp into an English phrase such as "3 minutes ago", taking
 * the first matching band from seconds up to years.
 */
package com.lanladex.android.view;

import java.text.MessageFormat;

/**
 * Formats a time stamp as a time relative to now, e.g. "about an hour ago".
 */
public final class RelativeTimeFormatter {

	private static final String prefix = null;
	private static final String suffix = null;
	
	/**
	 * Format for a given date, a relative time string to display in view. 
	 */
	public static String format(long time) {
		// A time stamp in the future gives a negative difference, which falls into the first band
		// and reads "less than a minute ago".
		long difference = System.currentTimeMillis() - time;
		
        final StringBuilder out = new StringBuilder();
        if (prefix != null && prefix.length() > 0)
        {
            out.append(prefix).append(' ');
        }
        // The long division drops the milliseconds first, so 150999 ms becomes 150 seconds and 2.5
        // minutes, which Math.round turns into "3 minutes ago".
        final double seconds = (double) (difference / 1000L);
        final double minutes = (seconds / 60.0);
        final double hours = (minutes / 60.0);
        final double days = (hours / 24.0);
        final double years = (days / 365.0);
        if (seconds < 45)
        {
            out.append("less than a minute");
        }
        else if (seconds < 90)
        {
            out.append("about a minute");
        }
        else if (minutes < 45)
        {
            out.append(MessageFormat.format("{0} minutes", Math.round(minutes)));
        }
        else if (minutes < 90)
        {
            out.append("about an hour");
        }
        else if (hours < 24)
        {
            out.append(MessageFormat.format("{0} hours", Math.round(hours)));
        }
        else if (hours < 48)
        {
            out.append("a day");
        }
        else if (days < 30)
        {
            // Unlike minutes and hours, days are floored, so 29.9 days reads "29 days ago".
            out.append(MessageFormat.format("{0} days", Math.floor(days)));
        }
        else if (days < 60)
        {
            out.append("about a month");
        }
        else if (days < 365)
        {
            // A month counts as 30 days and is floored, so 100 days gives "3 months ago".
            out.append(MessageFormat.format("{0} months", Math.floor(days / 30)));
        }
        else if (years < 2)
        {
            out.append("about a year");
        }
        else
        {
            out.append(MessageFormat.format("{0} years", Math.floor(years)));
        }
 
        out.append(' ').append("ago");

		return out.toString();
	}
}
