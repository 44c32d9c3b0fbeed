/*
 * Streams one stored item to an external player by waiting for the item, serving it over a local
 * HTTP server on port 9867 and opening a VIEW intent at that address as video or audio. refresh
 * does the setup, first broadcasting a pause to the background music service. The player is
 * started for a result so that onActivityResult can stop the server and finish. onDestroy releases
 * the same resources if that has not already happened.
 */
package com.lanladex.android.streaming;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.activity.BaseActivity;
import torrent.DownloadableTorrent;
import torrent.ItemKey;
import keystore.ItemKeyParser;
import app.error.FlaggedException;

import java.io.IOException;
import java.util.List;

public class MediaViewActivity
  extends BaseActivity
{
  private StreamServer fileServer;
  private StreamLogger streamSession;
  /**
   * Replaced in refresh by the item's type; only 1 (video) and 2 (audio) are streamed.
   */
  private byte fileType = 4;
  
  @Override
  public final void refresh()
  {
    super.refresh();
    ItemKey itemKey = ItemKeyParser.parse(getIntent().getByteArrayExtra("extra.itemUniqueKey"));
    // Without a connected device cache, the activity logs a warning and finishes.
    if ((getLanladexService().getDeviceCache() != null) && (getLanladexService().getDeviceCache().isConnected()))
    {
      sendBroadcast(new Intent("lanladex.MusicService.pause"));
      DownloadableTorrent item = (DownloadableTorrent)getLanladexService().getStorageBackend().lookup(itemKey);
      try
      {
        // Waits up to 10000 for the item before reading its type; a FlaggedException here reaches
        // the outer catch, which only logs it.
        item.awaitReady(10000);
        this.fileType = item.getType();
        if ((this.fileType != 2) && (this.fileType != 1)) {
          // This RuntimeException is not caught by either of the catches below.
          throw new RuntimeException("can't handle filetype: " + this.fileType);
        }
        int type = this.fileType;
        // The stream logger exists only in debuggable builds; otherwise null is passed to the
        // server.
        this.streamSession = GlobalFlags.debuggable ? new StreamLogger(this, null) : null;
        try
        {
          this.fileServer = new StreamServer(9867, item, 0, this.streamSession, new ToastErrorCallback(this));
        }
        catch (IOException e)
        {
          Log.e("lanladex.streaming.MediaViewActivity", "could not start file server on port 9867", e);
          finish();
          return;
        }
        catch (FlaggedException e)
        {
          Log.e("lanladex.streaming.MediaViewActivity", "could not start file server on port 9867", e);
          finish();
          return;
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag before the method carries on.
          Thread.currentThread().interrupt();
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        String str;
        if (this.fileType == 1) {
          str = "video/*";
        } else {
          str = "audio/*";
        }
        intent.setDataAndType(Uri.parse("http://" + StreamServer.host("localhost") + ":9867"), str);
        // MATCH_DEFAULT_ONLY is the matching startActivity uses. With no match a toast is
        // shown instead of a failed start.
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((activities != null) && (activities.size() > 0)) {
          // Request code 1 is the value onActivityResult checks before tearing down and finishing.
          startActivityForResult(intent, 1);
        } else {
          Toast.makeText(this, "Please download a video player", Toast.LENGTH_LONG).show();
        }
      }
      catch (FlaggedException e)
      {
        Log.e("lanladex.streaming.MediaViewActivity", "can not stream file. key:" + itemKey, e);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    else
    {
      Log.w("lanladex.streaming.MediaViewActivity", "Can't get file stream. Lanladex has no connection");
      finish();
    }
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    String str = "onActivityResult requestCode:" + requestCode;
    if (requestCode == 1)
    {
      releaseResources();
      finish();
    }
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    releaseResources();
  }
  
  private void releaseResources()
  {
    // Each resource is nulled after release, so a call from onDestroy after onActivityResult does
    // nothing.
    if (this.fileServer != null)
    {
      this.fileServer.stop();
      this.fileServer = null;
    }
    if (this.streamSession != null)
    {
      // Marks the logger closed before dropping the reference.
      this.streamSession.closed = true;
      this.streamSession = null;
    }
  }
}
