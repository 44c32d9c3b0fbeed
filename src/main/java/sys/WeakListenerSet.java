/*
 * Keeps listeners in a WeakHashMap guarded by its own monitor, so entries vanish once nothing else
 * references them, plus a separate one-shot list of pending listeners. dispatch copies the weak
 * set into an array under the lock, calls the sink for each listener outside it, then takes the
 * pending list and hands its entries to the sink once each. Pending listeners are not moved into
 * the weak set, so only the next dispatch reaches them.
 */
package sys;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakListenerSet<L>
{
    private static final Object[] EMPTY = new Object[0];
    private final WeakHashMap<L, Void> listeners;
    private final Object pendingLock;

    /**
     * Null until addPending runs; guarded by pendingLock and reset to null by each dispatch.
     */
    private ArrayList<L> pending;

    public WeakListenerSet()
    {
        listeners = new WeakHashMap<L, Void>();
        pendingLock = new Object();
    }

    public final void add(L l)
    {
        synchronized (listeners)
        {
            listeners.put(l, null);
        }
    }

    public final synchronized void remove(L l)
    {
        synchronized (listeners)
        {
            listeners.remove(l);
        }
    }

    public final void addPending(L l)
    {
        synchronized (pendingLock)
        {
            if (pending == null)
            {
                pending = new ArrayList<L>();
            }
            pending.add(l);
        }
    }

    public final void dispatch(Sink<L> sink)
    {
        L[] snapshot = snapshot();
        for (L l : snapshot)
        {
            if (l != null)
            {
                sink.accept(l);
            }
        }
        ArrayList<L> pendingRef;
        // Swapping the list out under pendingLock sends listeners added during delivery to a fresh
        // list for the next dispatch.
        synchronized (pendingLock)
        {
            pendingRef = pending;
            pending = null;
        }
        if (pendingRef != null)
        {
            for (L l : pendingRef)
            {
                if (l != null)
                {
                    sink.accept(l);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private L[] snapshot()
    {
        synchronized (listeners)
        {
            Object[] snapshot;
            if (listeners.isEmpty())
            {
                // Empty sets share one zero-length array rather than allocating.
                snapshot = EMPTY;
            }
            else
            {
                Set<L> listeners = this.listeners.keySet();
                snapshot = listeners.toArray(new Object[listeners.size()]);
            }
            return (L[]) snapshot;
        }
    }

    public final void notifyListeners(Sink<L> sink)
    {
        dispatch(sink);
    }

    public final void clear()
    {
        synchronized (listeners)
        {
            listeners.clear();
        }
    }
}
