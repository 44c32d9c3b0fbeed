/*
 * Builds the rows of one folder: an optional up row, then the folder's children wrapped as
 * FileListItems after each is waited on until ready. A RoofItem folder lists all its children in
 * one call. Any other folder is listed in passes, one per byte of a table chosen from showUp and
 * the parent folder. RefreshTask drops each row for which selectItem is true, here the rows whose
 * item AccessChecker.isAccessible accepts. Rows without an item are kept.
 */
package app.browser;

import android.util.Log;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.ByteTables;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;
import app.error.FlaggedException;
import app.io.FolderEntry;
import app.io.RoofItem;
import app.item.ParentItem;
import app.item.Workspace;
import torrent.Torrent;
import torrent.TorrentSession;

import java.util.ArrayList;
import java.util.List;

public class FolderItemProvider extends ItemProvider
{
    /**
     * Set by prepareItem on the first file that cannot be readied, and reset at the start of each
     * load.
     */
    boolean failed = false;

    public FolderItemProvider(LanladexService service, TorrentSession root, boolean showUp)
    {
        super(service, root, showUp);
    }

    @Override
    public boolean selectItem(ItemInfo item)
    {
        return item.getItem() == null ? false : AccessChecker.isAccessible(folder, item.getItem(),
            showUp);
    }

    @Override
    protected final List<ItemInfo> loadItems() throws FlaggedException
    {
        failed = false;
        List<ItemInfo> result = new ArrayList<ItemInfo>();
        addShareUpItem(result);

        List<Torrent> files = new ArrayList<Torrent>();
        try
        {
            // The children must be loaded before listChildren reads them. An interrupt is not
            // fatal: the flag is restored and listing still proceeds.
            folder.loadChildren(5000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (FlaggedException e)
        {
            Log.w("storageapp.baseItemProvider", "couldn't get children for folder listing. folder:"
                + folder.getName());
            // Rethrown so RefreshTask logs it and leaves the current list in place.
            throw e;
        }

        // A RoofItem is listed once with no filter and without hidden children.
        if (folder instanceof RoofItem)
        {
            for (Torrent file : folder.listChildren(false, null))
            {
                if (file != null)
                {
                    prepareItem(file);
                    files.add(file);
                }
            }
        }
        else
        {
            byte[] order;
            // With showUp set, the second table is always used. Otherwise the table depends on
            // whether the parent is a Workspace other than the service's sync manager.
            if (showUp)
            {
                order = ByteTables.lookupSecond;
            }
            else
            {
                // Outside a RoofItem the folder must be a FolderEntry, or this cast throws.
                ParentItem parent = ((FolderEntry) folder).getFolder();
                Workspace syncDir = service.getSyncManager();
                if (parent instanceof Workspace && !parent.equals(syncDir))
                {
                    order = ByteTables.lookupSecond;
                }
                else
                {
                    order = ByteTables.lookupFirst;
                }
            }

            // Each table byte is passed as a one-byte filter, so files are appended one group per
            // pass in table order. Whether hidden children are included is decided by
            // AccessChecker.includeHidden for this folder.
            for (byte filterValue : order)
            {
                byte[] filter = new byte[]{filterValue};
                for (Torrent file : folder.listChildren(
                    AccessChecker.includeHidden(folder), filter))
                {
                    if (file != null)
                    {
                        prepareItem(file);
                        files.add(file);
                    }
                }
            }
        }

        addItems(result, files);
        return result;
    }

    /**
     * Runs only until the first failure in a load. After that, the remaining files are added
     * without waiting, so a run of failing files costs at most one wait.
     */
    private void prepareItem(Torrent file)
    {
        if (!failed && file != null)
        {
            try
            {
                file.awaitReady(10000);
            }
            catch (FlaggedException e)
            {
                // The listener schedules a new refresh on any event from this file, so the listing
                // is retried once the file changes.
                file.setListener(new RetryOnChange(this));
                failed = true;
            }
            catch (InterruptedException e)
            {
                // the interrupt flag is kept for the caller; the item is not prepared
                Thread.currentThread().interrupt();
                failed = true;
            }
        }
    }
}
