/*
 * Static helpers turn raw numbers, timestamps, byte arrays and strings into short display text,
 * and check email addresses. Byte sizes and rates share formatBytes, which passes its decimals to
 * trimTrailingZeros; formatDuration rounds through divideRounded, and formatNanos hands
 * millisecond values to formatCompactDuration. The date helpers treat 0 and -1 as no date. No
 * field is written after class load.
 */
package app.codec2;

import app.access.Currency;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Formats {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String[] TIME_UNITS = {"ms", "s", "min", "h", " days"};
    private static final String[] SHORT_TIME_UNITS = {"s", "m", "h", "d"};
    private static final int[] TIME_DIVISORS = {60, 60, 24, Integer.MAX_VALUE};
    private static final int[] DIVISORS = {1000, 60, 60, 24, Integer.MAX_VALUE};

    private static final String DECIMAL_SEPARATOR =
            Character.toString(new DecimalFormatSymbols().getDecimalSeparator());
    private static final Pattern TIME_SPAN_PATTERN = Pattern.compile("(\\d+)(s|m|H|M|Y)?");

    public static String formatBytes(double size) {

        String res;
        // Negative sizes format their absolute value behind a minus sign; zero and NaN both give
        // "0 B", the second test catching NaN, which fails every comparison.
        if (size < 0) {
            res = '-' + formatBytes(-size);
        } else if (size <= 0 || Double.isNaN(size)) {
            res = "0 B";
        } else if (size < 1024) {
            res = (int) size + " B";
        } else {
            // len is the power of 1024 below size and also one more than the decimals shown:
            // 5,242,880 gives len 2, 'M' and "%.1f" of 5.0, "5.0", trimmed to "5 MB"; 1,536 gives
            // len 1 and "%.0f" of 1.5, rounded to "2 KB".
            int len = (int) (Math.log(size) / Math.log(1024));
            char c = "KMGTPE".charAt(len - 1);
            String val = String.format("%." + (len - 1) + "f", size / Math.pow(1024, len));
            res = trimTrailingZeros(val) + " " + c + "B";
        }
        return res;
    }

    private static String trimTrailingZeros(String val) {

        String res;
        // Only strings holding a decimal separator are trimmed, so "100" keeps its zeros; "1.50"
        // becomes "1.5" and "5.0" loses the separator as well.
        if (val.contains(DECIMAL_SEPARATOR)) {
            String str = val;
            while (str.endsWith("0")) {
                str = str.substring(0, str.length() - 1);
            }
            if (str.endsWith(DECIMAL_SEPARATOR)) {
                str = str.substring(0, str.length() - 1);
            }
            res = str;
        } else {
            res = val;
        }

        return res;
    }

    /**
     * @return short printable and locale-specific representation of a date: the time if it is today, else the date
     */
    public static String formatRelativeDate(long date) {

        Locale loc = Locale.getDefault();
        boolean isToday = false;

        // The 24-hour window limits the calendar check to nearby timestamps; within it, only the
        // time is shown when year and day-of-year match in the default locale's calendar.
        if (Math.abs(System.currentTimeMillis() - date) <= 86400000L) {
            Calendar then = Calendar.getInstance(loc);
            then.setTimeInMillis(date);
            Calendar now = Calendar.getInstance(loc);

            isToday = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(
                    Calendar.DAY_OF_YEAR);
        }

        String res;

        if (isToday) {
            // show time only
            res = DateFormat.getTimeInstance(DateFormat.SHORT, loc).format(new Date(date));
        } else if (date == 0 || date == -1) {
            res = "";
        } else {
            // show date only
            res = DateFormat.getDateInstance(DateFormat.MEDIUM, loc).format(new Date(date));
        }

        return res;
    }

    public static String formatDateTimeDefault(long date) {
        return formatDateTime(date, Locale.getDefault());
    }

    public static String formatDateTime(long date, Locale locale) {

        // The time is always formatted first, then either prefixed with the medium date and a
        // space or dropped for the no-date values 0 and -1.
        String res = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(new Date(date));

        if (date != 0 && date != -1) {
            res = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(date)) + ' ' + res;
        } else {
            res = "";
        }
        return res;
    }

    public static String formatDuration(long duration) {

        String res;
        // Each tier shows the larger unit and the rounded remainder below it: 90,500 ms gives
        // round(90.5) = 91 seconds, so "1 min 31s"; 5,400,000 ms gives 90 minutes, "1h 30 min".
        if (duration < 1000) {
            res = duration + " ms";
        } else if (duration < 60000) {
            res = String.format("%ds %dms", duration / 1000, duration % 1000);
        } else if (duration < 60 * 60 * 1000) {
            res = String.format("%d min %ds", divideRounded(duration, 1000) / 60, divideRounded(duration, 1000) % 60);
        } else if (duration < 24 * 60 * 60 * 1000) {
            res = String.format("%dh %d min", divideRounded(duration, 60 * 1000) / 60,
                    divideRounded(duration, 60 * 1000) % 60);
        } else if (duration < 604800000L) {
            res = String.format("%d day %dh", divideRounded(duration, 3600000L) / 24,
                    divideRounded(duration, 3600000L) % 24);
        } else if (duration < 2592000000L) {
            res = String.format("%d week %d day", divideRounded(duration, 86400000L) / 7,
                    divideRounded(duration, 86400000L) % 7);
        } else if (duration < 31557600000L) {
            // A month counts as 30 days (2,592,000,000 ms) and a year as 365.25 days
            // (31,557,600,000 ms); the larger unit is truncated and the remainder rounded to whole
            // weeks or months.
            res = String.format("%d month %d week", duration / 2592000000L,
                    divideRounded(duration % 2592000000L, 604800000L));
        } else {
            res = String.format("%d year %d month", duration / 31557600000L,
                    divideRounded(duration % 31557600000L, 2592000000L));
        }
        return res;
    }

    private static long divideRounded(long nom, long denom) {
        return Math.round(((double) nom) / denom);
    }

    public static String formatNumber(double number) {

        // English grouping and decimal symbols are used whatever the default locale, with at most
        // three fraction digits: 1234.5678 becomes "1,234.568".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf.setMinimumFractionDigits(0);
        String res = nf.format(number);

        return res;
    }

    public static final String formatHundredths(int number, Currency currencyCode) {
        // An amount in hundredths becomes two decimals and the currency's string form: 1999 gives
        // "19.99 " plus the currency; the decimal mark follows the default locale.
        return String.format("%.2f %s", number / 100f, currencyCode);
    }

    public static byte[] hexToBytes(String hex) {
        // Spaces and commas are stripped first, so "0a ff" and "0a,ff" both give {0x0A, (byte)
        // 0xFF}; an odd final digit is ignored because the length is halved downward.
        String clean = hex.replace(" ", "").replace(",", "");
        byte[] res = new byte[clean.length() / 2];
        for (int i = 0; i < res.length; i++) {
            char c1 = clean.charAt(i * 2);
            char c2 = clean.charAt(i * 2 + 1);
            res[i] = (byte) ((Character.digit(c1, 16) << 4) + Character.digit(c2, 16));
        }
        return res;
    }

    public static String bytesToHex(byte[] ba) {
        // Signum 1 makes BigInteger read the bytes as unsigned, and zero-padding to two digits per
        // byte keeps leading zero bytes: {0x00, 0x0F} gives "000f".
        return String.format("%0" + (ba.length << 1) + "x", new BigInteger(1, ba));
    }

    /**
     * Shortens the String to at most 32 characters, ending it with "..." if it had to be cut.
     */
    public static String ellipsize(String s) {

        String elliptionText = "...";
        String res;

        if (elliptionText.length() > 32) {
            res = elliptionText;
        } else if (s.length() > 32) {
            // Keeps the first 29 characters so that they and the three dots fit in 32; if those
            // characters are all whitespace, only the dots remain.
            String firstPart = s.substring(0, Math.max(0, 32 - elliptionText.length())).trim();
            if (firstPart.length() > 0) {
                res = firstPart + elliptionText;
            } else {
                res = elliptionText;
            }
            res = res.trim();
        } else {
            res = s;
        }
        return res;
    }

    /*
     * @return true if the string resembles an email address
     */
    public static boolean isValidEmail(String email) {

        boolean res;

        if (email == null || email.length() == 0) {
            res = false;
        } else {
            res = email.matches(
                    "^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9\\+-]+)*@[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9][A-Za-z0-9-]*)*(\\.[A-Za-z]+)");
        }

        return res;
    }

    private static final String[] disposableEmailDomains = {"temporaryinbox.com", "mailinator.com", "trash-mail.com",
            "bugmenot.com", "discardmail.com", "discardmail.de", "mx0.wwwnew.eu", "bodhi.lawlita.com",
            "plasticinbox.com", "mailinator2.com", "sogetthis.com", "mailin8r.com", "mailinator.net",
            "spamherelots.com", "thisisnotmyrealemail.com", "trashymail.com", "myTrashMail.com", "spambox.us",
            "aravensoft.com", "MailEater.com", "spamhole.com", "pookmail.com", "guerrillamail.com", "TempEMail.net",
            "spamfree24", "spam.la", "trashmail.net", "temporaryforwarding.com", "eintagsmail.de", "emaildienst.de",
            "spambog.com", "spambog.de", "jetable.org", "temp-mail.org", "mailcatch.com"};

    /**
     * @return true if email matches any of the known, disposable email domains.
     */
    public static boolean isDisposableEmail(String email) {

        boolean res = false;

        for (String domain : disposableEmailDomains) {
            // Matching is a case-insensitive substring test anywhere in the address, so an entry
            // with no top-level domain matches any address containing it.
            if (email.toLowerCase().contains(domain.toLowerCase())) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * @return a printable duration for a duration in milliseconds, e.g. given 12345678, returns 3h 25min
     */
    public static String formatCompactDuration(long duration) {

        long val = duration;
        long remVal = 0;

        String res;

        int i = 0;
        while (true) {
            // Each pass divides by the next DIVISORS step while the value reaches it, keeping only
            // the last remainder, so lower units are dropped: 90,000 ms gives remainder 0 and 90,
            // then remainder 30 and 1, so "1min 30s". Days, the last unit, print alone.
            if (i < TIME_UNITS.length - 1) {
                int divisor = DIVISORS[i];

                if (val >= divisor) {
                    remVal = val % divisor;
                    val = val / divisor;
                    i++;
                    continue;
                }

                if (remVal == 0) {
                    res = val + TIME_UNITS[i];
                } else {
                    res = val + TIME_UNITS[i] + ' ' + remVal + TIME_UNITS[i - 1];
                }
            } else {
                res = val + TIME_UNITS[i];
            }

            break;
        }

        return res;
    }

    public static String formatNanos(long nanos) {

        String res;

        if (nanos < 0) {
            res = '-' + formatNanos(-nanos);
        } else if (nanos < 1000) {
            res = nanos + "ns";
        } else {
            // Microseconds are labelled "ys"; each step truncates, so 2,500,000 ns gives 2,500
            // then 2, handed on as "2ms".
            long ys = nanos / 1000;
            if (ys < 1000) {
                res = ys + "ys";
            } else {
                long ms = ys / 1000;
                res = formatCompactDuration(ms);
            }
        }
        return res;
    }

    /**
     * @return String representation of rate.
     */
    public static String formatRate(double rate) {
        return formatBytes(rate) + "/s";
    }

    /**
     * @return the first line of text in s
     */
    public static String firstLine(String s) {

        // Cuts at whichever of \n and \r comes first, so "a\r\nb" and "a\nb" both give "a"; a
        // string with neither comes back whole.
        int indexLn = s.indexOf('\n');
        int indexCr = s.indexOf('\r');
        String firstLine;

        if (indexLn != -1 || indexCr != -1) {
            if (indexCr == -1) {
                firstLine = s.substring(0, indexLn);
            } else if (indexLn == -1) {
                firstLine = s.substring(0, indexCr);
            } else {
                firstLine = s.substring(0, Math.min(indexLn, indexCr));
            }
        } else {
            firstLine = s;
        }

        return firstLine;
    }
}
