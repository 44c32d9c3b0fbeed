/*
 * Links a chosen track to the music service. When the binding arrives, it hands the service the
 * owner's LanladexService and starts streaming the item within its parent. It then opens the
 * background audio player screen.
 */
package com.lanladex.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import torrent.ItemKey;
import com.lanladex.android.streaming.BgAudioPlayerActivity;
import com.lanladex.android.streaming.MusicService;
import com.lanladex.android.streaming.StreamingBinder;

final class MusicServiceConnection
implements
	ServiceConnection
{
	final LanladexListFragmentActivity owner;
	final ItemKey item;
	final ItemKey parent;
	final boolean autoPlay;

	MusicServiceConnection( final LanladexListFragmentActivity owner, final ItemKey item, final ItemKey parent, final boolean autoPlay )
	{
		this.owner = owner;
		this.item = item;
		this.parent = parent;
		this.autoPlay = autoPlay;
	}

	/**
	 * Nothing to release here; the owner tracks its own binding state.
	 */
	@Override
	public final void onServiceDisconnected( final ComponentName name )
	{
	}

	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
        // The binder is cast to StreamingBinder; any other binder type throws ClassCastException.
        MusicService streamingService = ( (StreamingBinder) service ).getService();
        streamingService.setLanladexService( this.owner.getLanladexService() );
        // autoPlay holds the flag that bindMusicService received as recursive.
        streamingService.startStreaming( this.item, this.parent, this.autoPlay );
        
        Intent audioPlayerIntent = new Intent( this.owner, BgAudioPlayerActivity.class );
        this.owner.startActivity( audioPlayerIntent );
	}
}
