package sys;

import java.util.WeakHashMap;

/**
 * Holds a target and a weak set of listeners. Used by {@link ListenerProxyHandler}.
 */
public final class ListenerHolder<L>
{
    public volatile L                     target;
    /**
     * Keys are held weakly, so a listener with no other reference drops out.
     */
    final            WeakHashMap<L, Void> listeners = new WeakHashMap<>();
}
