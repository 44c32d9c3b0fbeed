/*
 * Acts as the invocation handler of a dynamic proxy: each call is replayed by reflection on every
 * key of the holder's weak listener map, and the proxy call then returns null.
 */
package sys;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards each invoked method to every listener of a {@link ListenerHolder} and returns null.
 */
public final class ListenerProxyHandler implements InvocationHandler
{
    final ListenerHolder holder;

    private ListenerProxyHandler(final ListenerHolder holder)
    {
        this.holder = holder;
    }

    public ListenerProxyHandler(final ListenerHolder holder, byte marker)
    {
        this(holder);
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException
    {
        for (Object listener : holder.listeners.keySet())
        {
            // An exception thrown by a listener arrives wrapped in InvocationTargetException and
            // stops delivery to the remaining listeners.
            method.invoke(listener, args);
        }
        return null;
    }
}
