/*
 * Wraps a ChannelDispatcher for subclasses. It forwards shutdown to that dispatcher and builds its
 * text from the subclass's simple name followed by the dispatcher's own description.
 */
package net.talletra;

/**
 * Base class for objects acting on a {@link ChannelDispatcher}.
 */
public abstract class ConnectionDelegate
{
    protected ChannelDispatcher connection;
    public ConnectionDelegate(ChannelDispatcher connection) {
        this.connection = connection;
    }
    public final void shutdown() {
        this.connection.shutdown();
    }
    @Override
    public String toString() {
        String cname = getClass().getSimpleName();
        return cname+", "+connection.toString();
    }
}
