package app.browser;

import android.util.SparseArray;

import app.codec2.NaturalSort;

import com.lanladex.android.AccessChecker;

import torrent.TorrentSession;

import ui.adapter.ItemHolder;

import java.util.Comparator;

/**
 * Orders entry indexes by the items held for them in the shared SparseArray. The array is kept by
 * reference, so later changes to it change the ordering.
 */
public final class SortComparator implements Comparator<Integer> {

    /**
     * Compares item names. When it is null, two available items compare as equal.
     */
    private Comparator<String> nameComparator;
    private SparseArray<ItemHolder> entries;

    /**
     * Compares two entry indexes by the items stored for them: missing items come first, unavailable items
     * come last, the rest is ordered by name.
     * @param index1
     * @param index2
     * @return 0 if no difference was noticed, otherwise <0 if index1 < index2 or >0 if index1 > index2
     */
    @Override
    public final int compare(final Integer index1, final Integer index2) {
        // check first for null entries in the map
        final boolean erroneous1 = !(index1 != null && this.entries.get(index1) != null &&
                this.entries.get(index1).item != null);
        final boolean erroneous2 = !(index2 != null && this.entries.get(index2) != null &&
                this.entries.get(index2).item != null);

        // first, check if we have null entries
        // null values will always go to the start of the list
        int comparisonResult = 0;
        // An index is erroneous if it is null, has no holder, or its holder has no item. Erroneous
        // indexes sort before valid ones, and two erroneous indexes compare as 0.
        if (erroneous1 && !erroneous2) {
            comparisonResult = -1;
        } else if (!erroneous1 && erroneous2) {
            comparisonResult = 1;
        } else if (!erroneous1 || !erroneous2) {  // both entries are ok

            // determine which file the comparison goes on
            final TorrentSession o1 = this.entries.get(index1).item, o2 = this.entries.get(index2).item;

            // first, check if we have a file currently not available
            // place those files after the available ones
            if (AccessChecker.isUnavailable(o1)) {
                // first element will go after
                comparisonResult = 1;
            } else if (AccessChecker.isUnavailable(o2)) {
                // first element comes before
                comparisonResult = -1;
            } else {
                // no unavailable files, simple names comparison
                if (this.nameComparator != null) {
                    // Reached only when neither item is unavailable. Without a name comparator the
                    // result stays 0.
                    comparisonResult = this.nameComparator.compare(o1.getName(), o2.getName());
                }
            }
        }
        // else, both entries are erroneous. both are considered equal

        // and return the correct value
        return comparisonResult;
    }

    // default constructor
    public SortComparator(final SparseArray<ItemHolder> entries) {
        this.entries = entries;

        // If the collator factory throws NullPointerException, names are compared by
        // IgnoreCaseComparator, built around this comparator.
        try {
            this.nameComparator = NaturalSort.naturalOrder();
        } catch (final NullPointerException e) {
            // fall back to the local string comparator
            this.nameComparator = new IgnoreCaseComparator(SortComparator.this);
        }
    }
}
