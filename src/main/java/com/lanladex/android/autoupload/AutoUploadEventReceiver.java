/*
 * Decides on each broadcast whether automatic photo upload should run. Nothing happens unless
 * upload is enabled and a connection exists. With the Wi-Fi-only setting and no Wi-Fi, it sends
 * the Lanladex service a pause order; otherwise it sends a resume order and starts a folder scan
 * through AutoUploadScheduler. The paused field keeps one receiver instance from repeating pause
 * orders.
 */
package com.lanladex.android.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.service.LanladexService;

import network.ConnectivityChecker;

public class AutoUploadEventReceiver extends BroadcastReceiver
{
  private boolean paused = false;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String msg = "Received an intent:" + intent + " getData:" + intent.getDataString();
    if(AppPreferences.isPhotoUploadEnabled(context) && ConnectivityChecker.isConnected(context))
    {
        if(AppPreferences.isUploadWifiOnly(context) && !ConnectivityChecker.isWifiConnected(context))
        {
            // A pause order goes out only once until a resume clears the flag.
            if(!paused)
                sendPauseOrResumeOrder(context, true);
        }
        else
        {
            // Resume is sent on every qualifying event, whatever the current flag is.
            sendPauseOrResumeOrder(context, false);
            new AutoUploadScheduler(context).start();
        }
    }
  }

  private void sendPauseOrResumeOrder(Context context, boolean pause) {
    paused = pause;
    String msg = "Sending autoupload " + (paused == true ? "pause" : "resume") + " order to Lanladex service";
    Intent updateIntent = new Intent(context, LanladexService.class);
    // The extra is true for pause and false for resume.
    updateIntent.putExtra("extra.pauseAutomaticUpload", paused);
    context.startService(updateIntent);
  }
}
