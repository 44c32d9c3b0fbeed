/*
 * Shows a playlist and playback controls for audio played by a bound MusicService, forwarding each
 * control call to that service and answering with 0, false or no action while it is unbound. Each
 * onResume binds the service, starts a timeout thread and builds fresh controls in a disabled
 * state; onPause, back and the close menu item all run releasePlayer, which undoes those steps.
 * handleError, handleInfo, onPlaybackCompletion, createAdapter, showBuffering and showControls are
 * entry points for playback events, several of which post their work with runOnUiThread. The
 * controlsEnabled flag gates the can* queries, so pausing and seeking are refused while a track is
 * loading.
 */
package com.lanladex.android.streaming;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanladex.android.R;
import com.lanladex.android.activity.LanladexListActivity;

public class BgAudioPlayerActivity
  extends LanladexListActivity
  implements StreamPlayerControl
{
  /**
   * Overlay shown while a track loads; looked up again on every onResume.
   */
  RelativeLayout bufferingLayout;
  /**
   * Every forwarding method null-checks this and falls back to 0, false or doing nothing.
   */
  MusicService musicService;
  /**
   * Created on each onResume and set to null after unbinding, so releasePlayer unbinds at most
   * once per bind.
   */
  private ServiceConnection serviceConnection;
  /**
   * Started in onResume and stopped by stopTimeoutThread on release or on playback completion.
   */
  private Thread timeoutThread;
  /**
   * Built lazily by createAdapter and dropped on release, so a new one is made after each resume.
   */
  PlaylistAdapter playlistAdapter;
  private PlaybackControls playerControls;
  /**
   * Read by the can* methods; forced to false whenever playerControls is null.
   */
  private boolean controlsEnabled = true;
  
  // Scrolls the playlist to the track the service is currently playing
  final void scrollToCurrentTrack()
  {
    if (this.musicService != null) {
      getListView().smoothScrollToPosition(this.musicService.getFilePlaying());
    }
  }
  
  /**
   * Sets the enabled state on whichever of the four control widgets exist, refreshing the controls
   * first when enabling; with no controls the flag is forced to false so the can* queries keep
   * refusing.
   */
  private void setControlsEnabled(boolean enabled)
  {
    if (this.playerControls != null)
    {
      this.controlsEnabled = enabled;
      PlaybackControls controls = this.playerControls;
      if (enabled) {
        controls.refreshView();
      }
      if (controls.pauseButton != null) {
        controls.pauseButton.setEnabled(enabled);
      }
      if (controls.nextButton != null) {
        controls.nextButton.setEnabled(enabled);
      }
      if (controls.prevButton != null) {
        controls.prevButton.setEnabled(enabled);
      }
      if (controls.progressBar != null) {
        controls.progressBar.setEnabled(enabled);
      }
    }
    else
    {
      this.controlsEnabled = false;
    }
  }
  
  /**
   * Interrupts the timeout thread and joins it so it has ended before the field is cleared; an
   * interrupt during the join is swallowed and the field is still cleared.
   */
  final void stopTimeoutThread()
  {
    if (this.timeoutThread != null)
    {
      this.timeoutThread.interrupt();
      try
      {
        this.timeoutThread.join();
      }
      catch (InterruptedException e) {}
      String str = "stopped TimeoutThread " + this.timeoutThread.hashCode();
      this.timeoutThread = null;
    }
  }
  
  /**
   * Each can* query returns false unless the service is bound, controls exist and they are
   * enabled; after showBuffering, for example, this answers false until showControls runs.
   */
  public boolean canPause()
  {
    if ((this.musicService != null) && (this.playerControls != null) && (this.controlsEnabled)) {
      return this.musicService.canPause();
    }
    return false;
  }
  
  public boolean canSeekBackward()
  {
    if ((this.musicService != null) && (this.playerControls != null) && (this.controlsEnabled)) {
      return this.musicService.canSeekBackward();
    }
    return false;
  }
  
  public boolean canSeekForward()
  {
    if ((this.musicService != null) && (this.playerControls != null) && (this.controlsEnabled)) {
      return this.musicService.canSeekForward();
    }
    return false;
  }
  
  /**
   * Playback getters answer 0 or false while no service is bound.
   */
  public int getBufferPercentage()
  {
    if (this.musicService != null) {
      return this.musicService.getBufferPercentage();
    }
    return 0;
  }
  
  public int getCurrentPosition()
  {
    if (this.musicService != null) {
      return this.musicService.getCurrentPosition();
    }
    return 0;
  }
  
  public int getDuration()
  {
    if (this.musicService != null) {
      return this.musicService.getDuration();
    }
    return 0;
  }
  
  public boolean isPlaying()
  {
    if (this.musicService != null) {
      return this.musicService.isPlaying();
    }
    return false;
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.close_audioplayer_menu_item, menu);
    return true;
  }
  
  /**
   * Re-applies the current flag once the menu closes, which also refreshes the controls if they
   * were enabled.
   */
  public void onOptionsMenuClosed(Menu menu)
  {
    super.onOptionsMenuClosed(menu);
    setControlsEnabled(this.controlsEnabled);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Closing the player shuts the service down before unbinding, whereas back and onPause only
    // unbind.
    case R.id.menu_closeplayer: 
      if (this.musicService != null) {
        this.musicService.shutdown();
      }
      releasePlayer();
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public void onBackPressed()
  {
    // releasePlayer runs again from onPause afterwards; because the connection and thread fields
    // are already null, it does not unbind twice or stop the thread twice.
    super.onBackPressed();
    releasePlayer();
    finish();
  }
  
  /**
   * Maps the code to one of three messages and always reports the error as handled.
   */
  public final boolean handleError(int errorCode)
  {
    switch (errorCode)
    {
    case -1010: 
      showMessage(getString(R.string.error_mediaplayer_unsupported));
      break;
    case -110: 
      showMessage(getString(R.string.error_mediaplayer_timeout));
      break;
    default: 
      showMessage(getString(R.string.error_mediaplayer));
    }
    return true;
  }
  
  public final boolean handleInfo(int infoCode)
  {
    // Only codes 701 and 702 are consumed, showing and hiding the buffering overlay; any other
    // code returns false.
    switch (infoCode)
    {
    case 701: 
      this.bufferingLayout.setVisibility(View.VISIBLE);
      break;
    case 702: 
      this.bufferingLayout.setVisibility(View.GONE);
      break;
    default: 
      return false;
    }
    return true;
  }
  
  /**
   * Stops the timeout thread, then posts the playlist refresh so it runs on the UI thread
   * whichever thread calls this.
   */
  public final void onPlaybackCompletion()
  {
    stopTimeoutThread();
    runOnUiThread(new ListRefreshRunnable(this));
  }
  
  /**
   * Creates the adapter only once until releasePlayer clears it, and posts the adapter update to
   * the UI thread.
   */
  public final void createAdapter()
  {
    if (this.playlistAdapter == null)
    {
      this.playlistAdapter = new PlaylistAdapter(this, this.musicService);
      runOnUiThread(new AdapterUpdateRunnable(this));
    }
  }
  
  @TargetApi(9)
  public void onCreate(Bundle savedInstanceState)
  {
    String str = "onCreate " + hashCode();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audioview);
    getListView().setOnItemClickListener(new ItemClickListener(this));
  }
  
  public void onResume()
  {
    String str = "onResume " + hashCode();
    super.onResume();
    this.bufferingLayout = findViewById(R.id.buffering_layout);
    this.serviceConnection = new PlaybackServiceConnection(this);
    // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
    // running.
    bindService(new Intent(this, MusicService.class), this.serviceConnection, 1);
    // A new thread is made on each resume; releasePlayer in onPause stops it before the next
    // resume starts another.
    this.timeoutThread = new Thread(new ActivityTimeoutTask(this));
    this.timeoutThread.start();
    str = "started TimeoutThread " + this.timeoutThread.hashCode();
    this.playerControls = new PlaybackControls(this, this);
    // Controls start disabled until showControls enables them.
    setControlsEnabled(false);
  }
  
  @Override
  public final void previousTrack()
  {
    if (this.musicService != null) {
      if (this.musicService.hasPrevious())
      {
        setControlsEnabled(false);
        this.bufferingLayout.setVisibility(View.VISIBLE);
        this.musicService.playPrevious();
      }
      else
      {
        // With no earlier track, previous restarts the current one from position 0.
        seekTo(0);
      }
    }
  }
  
  @Override
  public final void nextTrack()
  {
    // On the last track, next does nothing.
    if ((this.musicService != null) && (this.musicService.hasNext()))
    {
      setControlsEnabled(false);
      this.bufferingLayout.setVisibility(View.VISIBLE);
      this.musicService.playNext();
    }
  }
  
  public void pause()
  {
    if ((this.musicService != null) && (this.musicService.isPlaying())) {
      this.musicService.pause();
    }
  }
  
  public void onPause()
  {
    super.onPause();
    String str = "onPause playerActivity:" + hashCode();
    releasePlayer();
  }
  
  final void releasePlayer()
  {
    // Each step checks or nulls its field, so a repeated call does not unbind or stop the thread a
    // second time.
    setListAdapter(null);
    this.playlistAdapter = null;
    if (this.playerControls != null) {
      this.playerControls = null;
    }
    if (this.musicService != null) {
      // Detaches this activity from the service before unbinding.
      this.musicService.setPlayerActivity(null);
    }
    if (this.serviceConnection != null)
    {
      unbindService(this.serviceConnection);
      this.serviceConnection = null;
    }
    stopTimeoutThread();
  }
  
  public void seekTo(int position)
  {
    if (this.musicService != null) {
      this.musicService.seekTo(position);
    }
  }
  
  public final void showMessage(String message)
  {
    runOnUiThread(new ErrorFinishRunnable(this, message));
  }
  
  public final void showBuffering()
  {
    setControlsEnabled(false);
    this.bufferingLayout.setVisibility(View.VISIBLE);
  }
  
  public void start()
  {
    if (this.musicService != null) {
      this.musicService.start();
    }
  }
  
  public final void playTrack(int position)
  {
    // Starts a track only when the adapter has one at that position and the service is not already
    // prepared.
    if ((this.playlistAdapter != null) && (this.playlistAdapter.getTrack(position) != null) && (!this.musicService.isPrepared()))
    {
      this.bufferingLayout.setVisibility(View.VISIBLE);
      setControlsEnabled(false);
      this.musicService.playTrack(position);
    }
  }
  
  public final void showControls()
  {
    setControlsEnabled(true);
  }
  
  public int getAudioSessionId()
  {
    if (this.musicService != null) {
      return this.musicService.getAudioSessionId();
    }
    return 1;
  }
}
