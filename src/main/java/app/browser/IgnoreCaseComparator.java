package app.browser;

import java.util.Comparator;

/**
 * Compares item names ignoring case; SortComparator falls back to it when no collator is
 * available.
 */
final class IgnoreCaseComparator implements Comparator<String>
{
    final SortComparator owner;

    IgnoreCaseComparator(SortComparator owner)
    {
        this.owner = owner;
    }

    @Override
    public final int compare(String x, String y)
    {
        return x.compareToIgnoreCase(y);
    }
}
