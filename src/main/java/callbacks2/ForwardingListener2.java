/*
 * Relays toggle and error callbacks to a ContentListener, each time handing over whatever download
 * the StreamingDownloadContent currently caches.
 */
package callbacks2;

import app.events2.ToggleListener;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class
    ForwardingListener2
    implements ToggleListener
{
    final StreamingDownloadContent cache;
    private final ContentListener sink;

    ForwardingListener2( StreamingDownloadContent cache, ContentListener sink ) {
        this.cache = cache;
        this.sink = sink;
    }

    @Override
    public final void
        onToggle( boolean isServer )
    {
        // The toggle's flag goes along with the descriptor, while the two error callbacks below
        // send the descriptor alone and drop the exception.
        sink.onDescriptorWithFlag( cache.getCachedDownload(), isServer );
    }

    @Override
    public final void
        onConnectionError( ChainedIOException e )
    {
        sink.onDescriptor( cache.getCachedDownload() );
    }

    @Override
    public final void
        onProtocolError( RemoteException f )
    {
        sink.onDescriptor( cache.getCachedDownload() );
    }


}
