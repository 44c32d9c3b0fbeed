/*
 * Listens for element events on a provider's folder and turns the relevant ones into
 * scheduleRefresh calls. GENERAL and CONTENT_CHANGED always trigger a refresh. TRANSFER_STATE
 * triggers one only while its argument is a Job that is not done. Other event types are ignored.
 */
package app.browser;

import app.access.ElementEvent;
import app.callback.EventListener;
import jobs.Job;
import torrent.Torrent;

final class ProviderChangeObserver implements EventListener
{
    final ItemProvider provider;

    ProviderChangeObserver(ItemProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public final void dispatchEvent(Torrent file, ElementEvent event, Object arg)
    {
        String msg = " BaseItemProvider notifyChange. item:" + file + " type:" + event;

        switch (event)
        {
            case GENERAL:
            case CONTENT_CHANGED:
                provider.scheduleRefresh();
                break;

            case TRANSFER_STATE:
                // A null argument also fails the instanceof test, so no refresh happens without a
                // Job.
                if (arg == null || !(arg instanceof Job) || ((Job) arg).isDone2())
                {
                }
                else
                {
                    provider.scheduleRefresh();
                }
                break;
        }
    }
}
