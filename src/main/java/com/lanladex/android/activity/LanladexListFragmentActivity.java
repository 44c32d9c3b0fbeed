/*
 * Fragment host that turns a chosen item into an action. Images open a slideshow, folders open
 * details and other files are downloaded. Whole folders can be copied to local storage, and audio
 * is handed to a bound music service. It keeps one music service connection at a time and releases
 * it in onStop.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.widget.Toast;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import com.lanladex.android.AppPreferences;
import app.error.FlaggedException;
import protocol.ConnectionException;
import torrent.TorrentSession;
import torrent.DownloadableTorrent;
import torrent.ItemKey;
import torrent.Torrent;
import com.lanladex.android.dialog.FileExistsDialog;
import com.lanladex.android.dialog.FolderDownloadDialog;
import com.lanladex.android.streaming.MusicService;

import java.io.File;

public abstract class LanladexListFragmentActivity
extends
	BaseFragmentActivity
{
    /**
     * The current music connection, replaced on each bindMusicService call.
     */
    private ServiceConnection serviceConnection;
	/**
	 * Holds what bindService last returned. True means unbindService is still owed for
	 * serviceConnection.
	 */
	private boolean serviceBound;

    /**
     * Does nothing for a null item, for a non-DownloadableTorrent, or for an item in the bin. A
     * FlaggedException from the bin check leaves the item treated as playable. A FlaggedException
     * during dispatch is logged.
     */
    protected final void playItem(final Torrent item, final TorrentSession parent, final boolean playList, final boolean slideshow)
    {
        boolean deleted = false;
        
        if ( item != null )
        {
	        try
	        {
	        	// an item in the bin is not played
	        	deleted = AccessChecker.isInBin( item );
	        }
	        catch ( final FlaggedException e )
	        {
	        }
        }
        
        if ( item instanceof DownloadableTorrent && !deleted )
        {
	        final DownloadableTorrent file = (DownloadableTorrent) item;
	        
	        try
	        {
	        	if ( file.getType() == 0 && slideshow ) // type 0: an image
	        	{
	                final Intent imageIntent = new Intent( this, SlideshowActivity.class );
	                // Both info hashes travel as byte arrays in the extras.
	                imageIntent.putExtra( "extra.itemUniqueKey", item.getInfoHash().toBytes() );
	                imageIntent.putExtra( "extra.parentUniqueKey", parent.getInfoHash().toBytes() );
	                this.startActivityForResult( imageIntent, 1 );
	                
	                // Called right after starting the activity, so the slide animation replaces
	                // the default transition.
	                this.overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
	        	}
	        	else if ( AccessChecker.isFolder( file ) )
	        	{
	        		this.delegate.showDetails( item );
	        	}
	        	else
	        	{
	        		// The playList flag is passed on as deleteAfterOpen, and openAfterDownload is
	        		// false.
	        		this.downloadFile( item.getInfoHash(), item.getName(), item.getSize(), false, playList );
	        	}
	        }
	        catch ( final FlaggedException e )
	        {
	        	Log.e( "cloudapp.LanladexListFragmentActivity", "", e );
	        }
        }
    }

	protected final void bindMusicService( final ItemKey item, final ItemKey parent, boolean recursive )
    {
        // Each call unbinds an earlier bound connection before replacing it.
        if ( this.serviceBound && this.serviceConnection != null )
        {
            this.unbindService( this.serviceConnection );
            this.serviceBound = false;
        }
        this.serviceConnection = new MusicServiceConnection( this, item, parent, recursive );

        final Intent intent = new Intent( this, MusicService.class );
        // BIND_AUTO_CREATE creates the service if needed. The connection's onServiceConnected then
        // starts streaming.
        this.serviceBound = this.bindService( intent, this.serviceConnection, Context.BIND_AUTO_CREATE );
    }

	@Override
    protected void onStop()
    {
        this.delegate.pauseSync();
        
        super.onStop();

        // Unbinding happens after super.onStop. If it throws IllegalArgumentException, the error
        // is logged and serviceBound stays true.
        if ( this.serviceBound && this.serviceConnection != null )
        {
        	try
        	{
	            this.unbindService( this.serviceConnection );
	            
	            this.serviceBound = false;
        	}
        	catch ( final IllegalArgumentException e )
        	{
        		Log.e( "cloudapp.LanladexListFragmentActivity", "", e );
        	}
        }
    }

	protected final void downloadFile( final ItemKey itemKey, final String name, final long size,
            final boolean openAfterDownload, final boolean deleteAfterOpen )
	{
	    // Local files go under the download folder from preferences, named after the item.
	    final File downloadFolder = AppPreferences.getDownloadFolder( this );
	    
	    File downloadFile = new File( downloadFolder, name );
	    
	    // An existing local file only matters when it is not to be deleted after opening. With
	    // deleteAfterOpen true, the download always goes ahead.
	    boolean downloadOk = ( downloadFile.exists() && !deleteAfterOpen );
	    
	    if ( downloadOk )
	    {
	        // The local file already exists: report a folder or ask for overwriting
	        if ( downloadFile.isDirectory() )
	        {
	            // A directory with the same name blocks the download and is only reported.
	            String text = String.format( this.getString( R.string.file_download_error_destination_folder ) );
	            
	            Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
	        }
	        else
	        {
	        	// The dialog receives the delegate and every value needed for the download.
	        	FileExistsDialog dialog = new FileExistsDialog(name, name, itemKey, size, openAfterDownload, deleteAfterOpen, this.delegate, this);
	        	
	        	dialog.show(getSupportFragmentManager(), "fileExistsDialog");
	        }
	    }
	    else
	    {
	        // deleteAfterOpen fills both of the last two delegate arguments.
	        this.delegate.downloadFile( itemKey, name, size, openAfterDownload,
	                                    deleteAfterOpen, deleteAfterOpen );
	    }
	}

	protected final void downloadFolder( final ItemKey folderKey, final String folderPath )
	{
	    final File downloadFolder = AppPreferences.getDownloadFolder( this );
	    
	    // folderPath is relative, so "Music/Live" lands in the download folder under Music/Live.
	    final File destinationFolder = new File( downloadFolder, folderPath );
	    
	    // mkdirs creates every missing path level. If creation fails, a toast is shown and
	    // nothing is started.
	    if ( !destinationFolder.exists() || !destinationFolder.isDirectory() )
	    {
	        if ( !destinationFolder.mkdirs() )
	        {
	            final String text = String.format( this.getString( R.string.folder_download_error_destination_folder ),
	                                         destinationFolder.getAbsolutePath() );
	            Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
	            return;
	        }
	    }
	    
        // The folder copy itself runs in FolderDownloadDialog, which gets the key bytes, the
        // remote path and the absolute local path.
        final Intent downloadIntent = new Intent( this, FolderDownloadDialog.class );
        downloadIntent.putExtra( "extra.itemUniqueKey", folderKey.toBytes() );
        downloadIntent.putExtra( "extra.lanladexFileName", folderPath );
        downloadIntent.putExtra( "extra.localFilePath", destinationFolder.getAbsolutePath() );
        this.startActivity( downloadIntent );
	}
}
