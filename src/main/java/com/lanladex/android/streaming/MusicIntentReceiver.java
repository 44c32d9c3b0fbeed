/*
 * Maps media-button and audio-becoming-noisy broadcasts to playback command broadcasts, and counts
 * quick headset-hook presses into play/pause, next or previous. Single and double hook presses go
 * through a delayed sender thread, so a later press can replace or cancel them. Other keys are
 * sent at once. The click times and key-down flag carry state from one event to the next.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns headset and media keys into lanladex.MusicService.* broadcasts. State is static so it is
 * shared by every receiver instance.
 */
public class MusicIntentReceiver extends BroadcastReceiver
{
  private static Thread delayedCommandThread;
  private static long lastClickTime = 0L;
  private static long lastPreviousTime = 0L;
  private static boolean keyDownHandled = false;
  
  public void onReceive(Context context, Intent intent)
  {
    // Output about to become noisy, such as headphones being unplugged, pauses playback.
    if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
      context.sendBroadcast(new Intent("lanladex.MusicService.pause"));
    } else if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
      KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
      if (keyEvent != null)
      {
        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        long eventTime = keyEvent.getEventTime();
        int repeatCount = keyEvent.getRepeatCount();
        String command = null;
        // Keys outside this switch leave command null, and the event is then neither handled nor
        // aborted.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
        case KeyEvent.KEYCODE_HEADSETHOOK: 
          command = "lanladex.MusicService.playpause";
          break;
        case KeyEvent.KEYCODE_MEDIA_STOP: 
          command = "lanladex.MusicService.stop";
          break;
        case KeyEvent.KEYCODE_MEDIA_NEXT: 
          command = "lanladex.MusicService.next";
          break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
          command = "lanladex.MusicService.previous";
          break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE: 
          command = "lanladex.MusicService.pause";
          break;
        case KeyEvent.KEYCODE_MEDIA_PLAY: 
          command = "lanladex.MusicService.play";
        }
        if (command != null) {
          if (action == KeyEvent.ACTION_DOWN)
          {
            // Only the first down event of a press counts; repeats and further downs are ignored
            // until a non-down action resets keyDownHandled.
            if ((!keyDownHandled) && (repeatCount == 0))
            {
              // Example with hook presses at 1000, 1200 and 1450 ms: the first sends a delayed
              // playpause and stores 1000 in both times. The second is 200 < 300 later, so a
              // delayed next replaces the playpause and lastClickTime becomes 0. The third is 450
              // < 600 after lastPreviousTime, so the pending next is cancelled and previous is
              // sent at once.
              if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) && (eventTime - lastClickTime < 300L))
              {
                sendDelayedCommand(context, "lanladex.MusicService.next");
                lastClickTime = 0L;
              }
              else if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) && (eventTime - lastPreviousTime < 600L))
              {
                // A second press 300 to 600 ms after a single one also lands here, because
                // lastPreviousTime still holds the first press's time.
                cancelDelayedCommand();
                context.sendBroadcast(new Intent("lanladex.MusicService.previous"));
                lastClickTime = 0L;
                lastPreviousTime = 0L;
              }
              else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
              {
                String clickMessage = "headset click. sending delayed " + command;
                sendDelayedCommand(context, command);
                lastClickTime = eventTime;
                lastPreviousTime = eventTime;
              }
              else
              {
                // Any other media key cancels a pending hook command and clears the click history
                // before sending.
                cancelDelayedCommand();
                lastClickTime = 0L;
                lastPreviousTime = 0L;
                String sendMessage = "sending " + command;
                context.sendBroadcast(new Intent(command));
              }
              keyDownHandled = true;
            }
          }
          else {
            keyDownHandled = false;
          }
          // Ordered broadcasts are stopped here only while the music service runs; otherwise other
          // receivers still get the key.
          if ((isOrderedBroadcast()) && (MusicService.isServiceRunning())) {
            abortBroadcast();
          }
        }
      }
    }
  }
  
  /**
   * Only one delayed command is pending at a time, because any earlier sender thread is cancelled
   * first. The thread is a daemon, so it does not hold up JVM exit.
   */
  private void sendDelayedCommand(Context context, String command)
  {
    cancelDelayedCommand();
    delayedCommandThread = new Thread(new DelayedBroadcastRunnable(this, command, context), "MusicIntentReceiver delayed command sender");
    delayedCommandThread.setDaemon(true);
    delayedCommandThread.start();
  }
  
  /**
   * Interrupts the pending sender thread and clears the reference; with none pending, it does
   * nothing.
   */
  private static void cancelDelayedCommand()
  {
    if (delayedCommandThread != null)
    {
      delayedCommandThread.interrupt();
      delayedCommandThread = null;
    }
  }
}
