/*
 * Submits links over the connection inherited from ConnectionDelegate, wrapping them with the
 * session key in a LinksResetEntry and registering the listener to handle the response.
 */
package recents;

import app.lock.request.Signature2;
import entries.LinksResetEntry;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

public final class RecentsSubmitterImpl extends ConnectionDelegate implements RecentsSubmitter {

    public RecentsSubmitterImpl(ChannelDispatcher channel) {
        super(channel);
    }


    @Override
    public final void submit(RecentsResetListener listener, RecentsLink[] links, Signature2 sessionKey) {
        connection.submit(new LinksResetEntry(links, sessionKey), listener);
    }
}
