/*
 * Compares two String arguments alphabetically, ignoring case; NameComparator uses it to order
 * item names.
 */
package app.browser;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator
{
    final NameComparator owner;

    CaseInsensitiveComparator(NameComparator owner)
    {
        this.owner = owner;
    }

    @Override
    public final int compare(Object x, Object y)
    {
        return ((String) x).compareToIgnoreCase((String) y);
    }
}
