/*
 * Keeps registry items in one shared lock-free queue reached through getInstance, so items can be
 * added, removed and iterated from any thread.
 */
package app.registry;

import app.items.RegistryItem;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DefaultRegistry implements Registry
{
    private static final Registry instance = new DefaultRegistry();
    private final ConcurrentLinkedQueue<RegistryItem> items = new ConcurrentLinkedQueue<>();

    public static Registry getInstance()
    {
        return instance;
    }

    @Override
    public final boolean add(RegistryItem item)
    {
        return items.add(item);
    }

    @Override
    public final boolean remove(RegistryItem item)
    {
        return items.remove(item);
    }

    @Override
    public final Iterator<RegistryItem> iterator()
    {
        // The iterator is weakly consistent: it never throws ConcurrentModificationException and
        // may or may not see concurrent changes.
        return items.iterator();
    }
}
