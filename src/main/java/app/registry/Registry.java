/*
 * Abstracts a collection of registry items that can be added, removed and iterated.
 */
package app.registry;

import app.items.RegistryItem;

import java.util.Iterator;

public interface Registry
{
    Iterator<RegistryItem> iterator ();
    boolean add(RegistryItem item);
    boolean remove(RegistryItem item);
}
