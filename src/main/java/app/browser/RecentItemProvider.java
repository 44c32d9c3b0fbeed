/*
 * Lists the account's child elements as rows, after an optional up row, each element loaded before
 * it is wrapped. It is the up target for shared folders. Rows whose item is hidden, or whose check
 * fails non-retryably, are removed by RefreshTask. The order is fixed at sort type 1.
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

public final class RecentItemProvider extends ItemProvider
{
    public RecentItemProvider(LanladexService service, boolean showUp)
    {
        super(service, RemoteNode.wrapFolder(service.getAccountInfo()), showUp);
    }

    @Override
    public final boolean selectItem(ItemInfo item)
    {
        boolean ok = false;

        try
        {
            // A row with no item, or a retryable failure, keeps the row.
            if (item.getItem() != null)
            {
                ok = (AccessChecker.isHidden(item.getItem()));
            }
        }
        catch (FlaggedException e)
        {
            if (!e.isRetryable())
            {
                ok = true;
            }
        }

        return ok;
    }

    @Override
    protected final void sortItems(List<ItemInfo> items)
    {
        // Fixed sort type 1, overriding the user's preference used by the base class.
        ListSorter.sort(items, 1);
    }

    @Override
    protected final List<ItemInfo> loadItems() throws FlaggedException
    {
        List<ItemInfo> wrappers = new ArrayList<ItemInfo>();
        addShareUpItem(wrappers);
        // the groups of the account (the dashboard's groups button opens this list)
        List<ItemWrapper> faves = service.getAccountInfo().getChildren();
        // Loaded as a batch before wrapping, so the rows are built from loaded elements.
        ItemWrapper.loadAll(faves);
        addItems(wrappers, RemoteNode.wrapAll(faves));
        return wrappers;
    }
}
