/*
 * Runs one refresh cycle for a provider on the task executor. If the service has a session, it
 * loads, sorts and filters a new row list, hands it over in pendingItems under the provider's
 * lock, and posts LIST_ITEMS_REFRESHED. Either way it pauses, clears refreshRunning, and
 * reschedules if another request came in meanwhile. At most one cycle per provider is outstanding.
 */
package app.browser;

import android.util.Log;
import app.error.FlaggedException;
import app.event2.EventType;
import com.lanladex.android.view.ItemInfo;

import java.util.Iterator;
import java.util.List;

final class RefreshTask implements Runnable
{
    final ItemProvider provider;

    RefreshTask(ItemProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public final void run()
    {
        // Cleared before loading, so any request arriving during the load sets it again and is
        // picked up at the end.
        provider.refreshPending.set(false);

        List<ItemInfo> items;
        if (provider.service.hasSession())
        {
            try
            {
                items = provider.loadItems();

                try
                {
                    // A failed sort is only logged; the unsorted list is still published.
                    provider.sortItems(items);
                }
                catch (FlaggedException e)
                {
                    Log.w("storageapp.baseItemProvider", "sorting failed", e);
                }

                // selectItem true means the row is removed from the new list.
                Iterator<ItemInfo> iterator = items.iterator();
                while (iterator.hasNext())
                {
                    if (provider.selectItem(iterator.next()))
                    {
                        iterator.remove();
                    }
                }

                // Shares the provider's lock with refresh, so a swap never sees a half-written
                // handoff.
                synchronized (provider)
                {
                    provider.loaded = true;
                    // A list that refresh() has not taken yet is replaced here, so its rows go too.
                    if (provider.pendingItems != null)
                    {
                        ItemProvider.unregister(provider.pendingItems);
                    }
                    provider.pendingItems = items;
                }

                new StringBuilder("LIST_ITEMS_REFRESHED. new items size:")
                    .append(provider.pendingItems != null ? provider.pendingItems.size() : "null")
                    .toString();

                provider.service.getApp().getEventManager()
                    .post(EventType.LIST_ITEMS_REFRESHED, null);
            }
            catch (FlaggedException e)
            {
                // A failed load publishes nothing; the current rows and any waiting list stay as
                // they were.
                Log.w("storageapp.baseItemProvider", "loading items failed", e);
            }
            finally
            {
                try
                {
                    // The half-second pause spaces consecutive cycles for one provider. An
                    // interrupt only ends the pause early.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }

                // refreshRunning is cleared before the check, so scheduleRefresh can claim it and
                // post the next task.
                provider.refreshRunning.set(false);
                if (provider.refreshPending.get())
                {
                    provider.scheduleRefresh();
                }
            }
        }
        else
        {
            // Without a session nothing is loaded, but the same pause and reschedule keep the
            // flags consistent.
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }

            provider.refreshRunning.set(false);
            if (provider.refreshPending.get())
            {
                provider.scheduleRefresh();
            }
        }
    }
}
