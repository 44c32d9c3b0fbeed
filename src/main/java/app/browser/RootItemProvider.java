/*
 * Lists every element of the account as rows, each loaded before it is wrapped, with no up row.
 * Rows whose item is hidden, or whose check fails non-retryably, are removed by RefreshTask. The
 * order is fixed at sort type 1.
 */
package app.browser;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.ListSorter;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemInfo;
import app.error.FlaggedException;
import app.io.RemoteNode;
import app.wrapper.ItemWrapper;

import java.util.ArrayList;
import java.util.List;

public final class RootItemProvider extends ItemProvider
{
    public RootItemProvider(LanladexService service)
    {
        // showUp is fixed to false, so addShareUpItem never adds a row here.
        super(service, RemoteNode.wrapFolder(service.getAccountInfo()), false);
    }

    @Override
    public final boolean selectItem(ItemInfo item)
    {
        boolean ok = false;

        try
        {
            if (item.getItem() != null)
            {
                ok = (AccessChecker.isHidden(item.getItem()));
            }
        }
        catch (FlaggedException e)
        {
            if (!e.isRetryable())
            {
                // A retryable failure keeps the row; any other failure drops it.
                ok = true;
            }
        }

        return ok;
    }

    @Override
    protected final void sortItems(List<ItemInfo> items)
    {
        // Fixed sort type 1, overriding the user's preference.
        ListSorter.sort(items, 1);
    }

    @Override
    protected final List<ItemInfo> loadItems() throws FlaggedException
    {
        List<ItemInfo> wrappers = new ArrayList<ItemInfo>();
        addShareUpItem(wrappers);
        // the contacts of the account (the dashboard's contacts button, shown when they exist, opens this list)
        List<ItemWrapper> faves = service.getAccountInfo().getAllElements();
        // Loaded as a batch before the elements are wrapped into rows.
        ItemWrapper.loadAll(faves);
        addItems(wrappers, RemoteNode.wrapAll(faves));
        return wrappers;
    }
}
