/*
 * Orders Torrent items by modification time, ascending or descending per the flag given at
 * construction. A null first item or a folder as first item yields 1, placing it after the other.
 * A null or folder second item yields -1. Times are read only when both items are non-null
 * non-folders.
 */
package app.browser;

import com.lanladex.android.AccessChecker;
import app.error.FlaggedException;
import torrent.Torrent;

import java.util.Comparator;

public final class ItemComparator implements Comparator
{
    public final boolean ascending;

    public ItemComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    @Override
    public final int compare(Object file0, Object file1)
    {
        return compareByTime((Torrent) file0, (Torrent) file1);
    }

    /**
     * Example: with times 100 and 200, ascending gives -1 and descending gives 1; equal times give
     * 0 either way.
     */
    private int compareByTime(Torrent file0, Torrent file1)
    {
        int erg = 1;

        if (file0 == null)
        {
        }
        else if (file1 == null)
        {
            erg = -1;
        }
        else if (AccessChecker.isFolder(file0))
        {
        }
        else if (AccessChecker.isFolder(file1))
        {
            erg = -1;
        }
        else
        {
            try
            {
                long file0Last = file0.getModifiedTime();
                erg = -1;
                long file1Last = file1.getModifiedTime();
                erg = ascending ? Long.valueOf(file0Last).compareTo(Long.valueOf(file1Last)) : Long
                    .valueOf(file1Last).compareTo(Long.valueOf(file0Last));
            }
            catch (FlaggedException e)
            {
                // 1 if the first time could not be read, -1 if the second
            }
        }

        return erg;
    }
}
