/*
 * Listener placed on a file that could not be readied. Any event from that file schedules a new
 * refresh of its folder provider, retrying the listing.
 */
package app.browser;

import app.access.ElementEvent;
import app.callback.EventListener;
import torrent.Torrent;

final class RetryOnChange implements EventListener
{
    final FolderItemProvider provider;

    RetryOnChange(FolderItemProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public final void dispatchEvent(Torrent file, ElementEvent event, Object arg)
    {
        provider.scheduleRefresh();
    }
}
