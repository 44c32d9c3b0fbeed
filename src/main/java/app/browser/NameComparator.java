/*
 * Orders Torrent items by name, ignoring case, through CaseInsensitiveComparator. An item that is
 * null or has a null name yields 1 when first and -1 when second, as does a folder. Names are
 * compared only when both items are named non-folders.
 */
package app.browser;

import com.lanladex.android.AccessChecker;
import torrent.Torrent;

import java.util.Comparator;

public final class NameComparator implements Comparator
{
    private Comparator<String> nameComparator = new CaseInsensitiveComparator(this);

    @Override
    public final int compare(Object file1, Object file2)
    {
        int erg = 1;

        Torrent item1 = (Torrent) file1;
        Torrent item2 = (Torrent) file2;

        if (item1 == null || item1.getName() == null)
        {
        }
        else if (item2 == null || item2.getName() == null)
        {
            erg = -1;
        }
        else if (AccessChecker.isFolder(item1))
        {
        }
        else if (AccessChecker.isFolder(item2))
        {
            erg = -1;
        }
        else
        {
            // Example: "apple" against "Banana" is negative, and "File" against "file" is 0.
            erg = nameComparator.compare(item1.getName(), item2.getName());
        }

        return erg;
    }
}
