package localcache;

import app.content.BlockLocalFile;
import app.content.LocalFile;

import app.domain.DomainApplication;

import app.events2.PartsListener;

import net.talletra.ResultFuture;

import upload.protocol.UploadItem;

/**
 * Completes with the parts the parts service returns for the file (none for a block file), and
 * cleanup waits on that result.
 */
final class 
    CheckTask
    extends ResultFuture<UploadItem[]>
    implements PartsListener
{
    final LocalFile file;

    public
        CheckTask( LocalFile lf )
    {
        this.file = lf;
        // Parts are requested only for non-block files. A block file's check completes at once
        // with no parts, so it stays needed and is requeued.
        if (!(lf instanceof BlockLocalFile))
            DomainApplication.getCache().getSender().onPartReady( this, lf.getName(), lf.getFileSize() );
        else
            super.setValue( new UploadItem[0] );
    }

    @Override
    public final void
        onParts( UploadItem[] parts )
    {
        super.setValue( parts );
    }
}
