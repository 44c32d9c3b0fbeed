/*
 * An item backed by a VersionedEntry element that caches a FileContent for the entry's data.
 * getContent creates the content on demand, while onElementEvent lets the content see
 * content-changed and general events and drops it once it becomes invalid. adjustAction turns a
 * MOVE_TO_BIN into DIRECT when the entry has no usable preview and holds no non-empty content.
 * resolveThumbnail picks a stream from the pending reference, a resized thumbnail or the whole
 * file. Readiness, support and visibility are derived from the entry's removable flag and the
 * content's thumbnail and cache state.
 */
package app.item;

import app.access.ElementEvent;
import app.access.FileTypes;
import app.access.KeyPair;
import app.access.Privilege;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity.UserSession;
import app.entity2.ContentRef;
import app.entity2.VersionedEntry;
import app.error.AppException;
import app.error.FlaggedException;
import app.lookup.FileLookup;
import app.node.ClientContext;
import app.session.SessionManager;
import app.status.DownloadStream;
import app.transaction2.MarkUploadedTransaction;
import app.upload3.AddFileTransaction;
import callbacks2.ContentUnavailableException;
import download.BinAction;
import download.RemoteFileInputStream;
import errors.CacheClosedException;
import errors.CacheLockedException;
import errors.ElementException;
import hashing.Hash160;
import image.resize.Dimensions;
import image.resize.Orientation;
import image.resize.OutputQuality;
import image.resize.ResizedImage;
import image.resize.Thumbnailer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import jobs.Job;
import lombok.SneakyThrows;
import protocol.ApiException;
import rpc.errors.ChainedIOException;
import store.content.Content;
import thumbnails.LookupCallback;
import upload.error.UploadFailureException;
import upload.error.FileNotHereUploadException;
import errors.ElementDeletedException;
import flags.Flags;

public class PreviewItem extends BaseItem
{
    /**
     * Cached content, replaced once invalid; getContent and onElementEvent change it under this
     * item's monitor, and currentContent reads it without the lock.
     */
    private FileContent content;

    public PreviewItem( final ClientContext context, final KeyPair reference )
    {
        super( context, reference );
        assert reference.getType() == 18;
    }


    //==========================================================================
    public final VersionedEntry getEntry() throws FlaggedException
    {
        return (VersionedEntry)getItemData();
    }

    
    //==========================================================================
    @Override
    public final void onElementEvent( final Element element, final ElementEvent status, final Object exception )
    {
        final VersionedEntry entry = (VersionedEntry)element;
        // Only content-changed and general events reach the cached content; if the update leaves
        // it invalid, it is cleared only when it is still the same object, so content installed
        // concurrently by getContent is kept.
        if( status == ElementEvent.CONTENT_CHANGED || status == ElementEvent.GENERAL )
        {
            final FileContent current = currentContent();
            if( current != null )
            {
                current.onNodeUpdated( entry );
                if( ! current.isValid() )
                {
                    synchronized( this )
                    {
                        if( content == current )
                            content = null;
                    }
                }
            }
        }

        // The base handling runs after the cached content has been updated or dropped.
        super.onElementEvent( entry, status, exception );
    }

    public final void onContentChanged( final Content content )
    {
        try
        {
            // Calls the base handler directly, bypassing this class's override, so the cached
            // content is not updated here; the upload is marked only when the access level allows
            // EDIT_ELEMENT, and failures are swallowed.
            super.onElementEvent( getEntry(), ElementEvent.CONTENT_CHANGED, null );
            if( getEntry().getAccessLevel().allows( Privilege.EDIT_ELEMENT ) )
                new MarkUploadedTransaction( getEntry().getSession(), reference, content ).activate();
        }
        catch( final FlaggedException | ElementException ex )
        {
            // happens
        }
    }

    
    //==========================================================================
    @Override
    public final BinAction adjustAction( final BinAction action ) throws FlaggedException, InterruptedException
    {
        // Example: refs with content sizes 0 and 0 turn MOVE_TO_BIN into DIRECT, sizes 0 and 120
        // keep MOVE_TO_BIN, and a usable preview keeps it without checking the refs. It first
        // waits up to 5000 ms for the element.
        BinAction action2 = super.adjustAction( action );
        if( action2 == BinAction.MOVE_TO_BIN )
        {
            getChildNow( 5000 );
            if( ! isPreviewUsable() )
            {
                final ContentRef[] refs = getEntry().getAllRefs();
                boolean hasContent = false;
                for( final ContentRef r: refs )
                {
                    if( r.getContent().getSize() > 0 )
                    {
                        hasContent = true;
                        break;
                    }
                }
                if( ! hasContent )
                    action2 = BinAction.DIRECT;
            }
        }
        return action2;
    }

    private FileContent currentContent()
    {
        final FileContent current = content;
        // Returns null for missing or invalid content and never creates any.
        return ( current == null || ! current.isValid() ) ? null : current;
    }

    
    //==========================================================================
    @Override
    public final void notifyTransferState( final Job job )
    {
        // A running job resets the content's retry delay; if the content cannot be obtained, the
        // job state is still passed on.
        if( job.isRunning() )
        {
            try
            {
                final FileContent c = getContent();
                if( c != null )
                    c.resetRetryDelay();
            }catch( final FlaggedException ex )
            {
                // ignored
            }
        }
        super.notifyTransferState( job );
    }

    public final FileContent getContent() throws FlaggedException
    {
        // The content is created outside the lock and installed only if no valid content appeared
        // in the meantime; otherwise that other content is returned and the new one is left
        // unused.
        synchronized( this )
        {
            if( content != null && content.isValid() )
                return content;
        }
        final FileContent created = FileContent.forNode( this, DomainApplication.getCache().getStore() );
        synchronized ( this )
        {
            if( content == null || ! content.isValid() )
                content = created;
            else
                return content;
        }
        return created;
    }


    //==========================================================================
    @Deprecated
    public final DownloadStream getThumbnailStream()
    {
        // Uses the current session's thumbnailer as the lookup.
        return resolveThumbnail( SessionManager.current().getThumbnailer() );
    }

    
    //==========================================================================
    @SneakyThrows
    private DownloadStream resolveThumbnail( final FileLookup lookup )
    {
        // Lombok's SneakyThrows lets the checked exceptions thrown here, including the
        // IOExceptions, reach callers without being declared.
        assert lookup != null;
        DownloadStream stream;
        // Waits for the element, with a zero duration, before reading the entry.
        getChild( 0 );
        final VersionedEntry version = getEntry();
        final ContentRef pendingRef = version.getPendingRef();
        // An available pending reference is streamed first, sized by its content; image types
        // other than gif go through the thumbnailer; anything else is streamed whole if below
        // 5242880 bytes (5 MiB), and otherwise an IOException is thrown.
        if( pendingRef != null && pendingRef.isAvailable() )
        {
            final FileContent previewContent = new FileContent( this, pendingRef, version.getGeneration(),
                DomainApplication.getCache().getStore() );
            final RemoteFileInputStream shard = new RemoteFileInputStream( previewContent, false );
            stream = new DownloadStream( shard, pendingRef.getContent().getSize() );
        }
        else if(  AddFileTransaction.isValidLevel( FileTypes.typeOf( getName() ) ) 
            && ! getName().getExtension().toLowerCase().equals( "gif" ) )
        {
            // The size check only logs; the thumbnail path runs either way.
            if( getSizeInBytes() > 300000 )
                log.info( "No preview image available for " + getNameText( true ) );

            final LookupCallback callback = new LookupCallback( this );
            {
                Thumbnailer thumbnailer = null;

                try
                {
                    thumbnailer = lookup.resolve( callback );
                    final Dimensions d = thumbnailer.getDimensions();

                    final Orientation orientation = thumbnailer.getOrientation();
                    // Example: a 3000x2000 image becomes a 1024x1024 request, since each side is
                    // clamped to 8..1024 on its own; a rotated 4x4 image becomes an 8x8 request.
                    if( orientation != Orientation.DEFAULT
                        || Math.max( d.getWidth(), d.getHeight() ) > 1024 )
                    {
                        final ResizedImage res = thumbnailer.resize(
                            Math.max( 8, Math.min( 1024, d.getWidth() ) ),
                            Math.max( 8, Math.min( 1024, d.getHeight() ) ),
                            OutputQuality.THUMB, false, false
                        );
                        stream =
                            new DownloadStream( new ByteArrayInputStream( res.getBytes() ), res.getSize() );
                    }
                    else
                    {
                        // A default-oriented image with no side over 1024 is streamed from the
                        // item itself, unresized.
                        stream = new DownloadStream( this );
                    }
                }
                catch( final ApiException exception )
                {
                    // A lookup failure falls back to the whole file below 5 MiB; larger files get
                    // an IOException that carries the ApiException as its cause.
                    if( getSizeInBytes() < 5242880 )
                    {
                        stream = new DownloadStream( this );
                    }
                    else
                    {
                        final IOException exception2 = new IOException();
                        exception2.initCause( exception );
                        throw exception2;
                    }
                }
                finally
                {
                    // Closes the thumbnailer on every path once it has been resolved.
                    if( thumbnailer != null )
                        thumbnailer.close();
                }
            }
        }
        else
        {
            if( getSizeInBytes() < 5242880 )
                stream = new DownloadStream( this );
            else
                throw new IOException();
        }
        return stream;
    }


    //==========================================================================
    @Override
    public final boolean isReady() throws FlaggedException
    {
        // Ready when a thumbnail can be streamed or the content is already cached.
        return canStream() || isVisible();
    }

    private boolean readFileFlag() throws CacheClosedException, FlaggedException
    {
        boolean removable;
        try
        {
            // A locked cache counts as not removable, and for a user session with WRITE permission
            // a check on the entry is scheduled.
            removable = getEntry().isRemovable();
        }
        catch( final CacheLockedException ex )
        {
            if( hasPermission( Privilege.WRITE )
                && context.getBackend() instanceof UserSession )
                ((UserSession)context.getBackend()).getEventRouter().scheduleCheck( getEntry() );
            removable = false;
        }
        return removable;
    }

    private final boolean isPreviewUsable() throws FlaggedException, InterruptedException
    {
        try
        {
            // Removable entries count as usable without checking for a thumbnail; a closed cache
            // forces the check with true.
            boolean usable = true;
            try
            {
                if( ! readFileFlag() )
                {
                    usable = getContent().hasThumbnail( Flags.debugTrace );
                }
            }
            catch( final CacheClosedException ex )
            {
                usable = getContent().hasThumbnail( true );
            }
            return usable;
        }
        catch( final ChainedIOException ex )
        {
            // I/O failures during the check are rethrown as a FlaggedException.
            throw new FlaggedException( ex, null, 8 );
        }

    }

    private final boolean canStream() throws FlaggedException
    {
        boolean streamable = true;
        try
        {
            if( ! readFileFlag() )
            {
                // Mirrors isPreviewUsable but requests a thumbnail instead of only checking for
                // one.
                streamable = getContent().requestThumbnail( false );
            }
        }
        catch( final CacheClosedException ex )
        {
            streamable = getContent().requestThumbnail( true );
        }
        return streamable;
    }


    //==========================================================================
    @Override
    public final boolean isSupported() throws FlaggedException
    {
        return canStream();
    }


    //==========================================================================
    @Override
    public final boolean isVisible()
    {
        boolean visible = false;
        try
        {
            final FileContent c = getContent();
            // Not visible when there is no content or it is not cached; an AppException while
            // getting it also yields false.
            visible = c != null && c.isCached();
        }
        catch( final AppException ex )
        {
            // ignored
        }

        return visible;
    }


    //==========================================================================
    @Override
    public final long getSizeInBytes() throws FlaggedException
    {
        final FileContent c = currentContent();
        // Uses currentContent, so reading the size never creates a FileContent.
        return c == null ? getEntry().getTimestamp() : c.getSize();
    }


    //==========================================================================
    @Override
    public final byte getStatusFlags() throws FlaggedException
    {
        // The flags come from the file type of the name alone.
        return FileTypes.typeOf( getName() );
    }

    
    //==========================================================================
    public final boolean isImage() throws FlaggedException
    {
        return FileTypes.isImageType( FileTypes.typeOf( getName() ) );
    }

    
    //==========================================================================
    public final void submitPreview() throws FlaggedException, UploadFailureException, ContentUnavailableException,
            FileNotHereUploadException, IOException, ElementDeletedException
    {
        // Uploads only this item's reference through the content's cache.
        getContent().getCache().upload( new KeyPair[] { reference } );
    }


    //==========================================================================
    public final Hash160 getContentHash() throws FlaggedException
    {
        return getEntry().getCurrentRef().getContent().getKey();
    }
    
    
    //==========================================================================
    public final Content getInfo() throws FlaggedException
    {
        return getEntry().getCurrentRef().getContent();
    }

    
    //==========================================================================
    public final boolean hasPreviewSource() throws FlaggedException
    {
        return getEntry().getPendingRef() != null;
    }


    //==========================================================================
    public final FileContent getPreviewSource() throws FlaggedException
    {
        final VersionedEntry version = getEntry();
        final ContentRef pendingRef = version.getPendingRef();
        // Builds a new FileContent on each call; it is not stored in the content field.
        return pendingRef == null ? null : new FileContent( this, pendingRef,
            version.getGeneration(), DomainApplication.getCache().getStore() );
    }

    //==========================================================================
    @Override
    public final boolean isFolder() throws FlaggedException
    {
        // Folder status is taken from the parent item.
        return getParentItem().isFolder();
    }

    @Override
    public final boolean isCached() throws FlaggedException
    {
        // Also requires the content cache to be complete, which may create the FileContent through
        // getContent.
        return super.isCached() && getContent().getCache()
            .isComplete();
    }
}
