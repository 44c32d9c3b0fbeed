/*
 * Uploads one file on a background thread. It first brings the service to a logged-in state with a
 * session, running startup and then login and waiting up to 30 seconds for each phase. It then
 * queues the file with the service's upload manager under the folder returned by
 * FolderSelectionPageFragment. The static lock is shared by all instances, so concurrent tasks do
 * not run startup or login at the same time. Failures are only logged.
 */
package com.lanladex.android.autoupload;

import android.os.AsyncTask;
import android.util.Log;

import app.AppContexts;
import app.access.ElementKey;
import app.io.OwnerElementKey;
import startup.LoginTask;
import startup.StartupTask;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.activity.autouploadwizard.FolderSelectionPageFragment;
import com.lanladex.android.service.ServiceState;
import com.lanladex.android.service.LanladexService;

import torrent.TorrentSession;

import java.io.File;

public final class PhotoUploadTask extends AsyncTask<File, Void, Void>
{
  private LanladexService service;
  private boolean automatic;
  private File uploadFile;
  private static Object lock = new Object();

  public PhotoUploadTask(LanladexService service, boolean automatic)
  {
    this.service = service;
    this.automatic = automatic;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
  }

  @Override
  protected Void doInBackground(File... params)
  {
    // Only the first argument is used; an empty argument array throws
    // ArrayIndexOutOfBoundsException.
    uploadFile = params[0];
    String msg = "doInBackground, lanladexService.getState():" + service.getState();
    // do this synchronized in case the method is called twice
    synchronized(lock)
    {
      boolean loggedIn = service.isLoggedIn();
      if(!loggedIn || service.hasSession()== false)
      {
        final long waitTimeout = 30000;
        long preTime;
        long timeoutBase = System.currentTimeMillis();
        // A startup already in progress is waited on below rather than started again.
        if(!AppContexts.isInitialized() && service.getState() != ServiceState.STARTING)
        {
          // not yet initialized: run a startup task and wait for it to finish.
          StartupTask startupTask = new StartupTask(service);
          startupTask.run();
        }

        // wait for initialization to finish
        while(service.getState() == ServiceState.STARTING)
        {
          preTime = System.currentTimeMillis();
          // Polls every 3 seconds until the state changes or 30000 ms pass since timeoutBase. With
          // checks at 0, 3, … 27 s, that is at most ten sleeps before the break at 30 s.
          if(preTime < timeoutBase + waitTimeout)
          {
            try
            {
              Thread.sleep(3000);
            }
            catch(InterruptedException e)
            {
              // Restores the interrupt flag and stops waiting, leaving the rest of the method to
              // run with whatever state was reached.
              Thread.currentThread().interrupt();
              break;
            }
          }
          else
            break;
        }

        // initialization finished, start a LoginTask
        timeoutBase = System.currentTimeMillis();
        // timeoutBase was just reset, so login gets its own 30 s window. If initialization never
        // finished, login is skipped.
        if(AppContexts.isInitialized())
        {
          LoginTask loginTask = new LoginTask(service, AppPreferences.getUsername(service), AppPreferences.getPassword(service));
          loginTask.run();
        }

        // wait for login to finish
        while(service.getState() == ServiceState.LOGGING_IN)
        {
          preTime = System.currentTimeMillis();
          if(preTime < timeoutBase + waitTimeout)
          {
            try
            {
              Thread.sleep(3000);
            }
            catch(InterruptedException e)
            {
              Thread.currentThread().interrupt();
              break;
            }
          }
          else
            break;
        }
      }
    }

    // final check
    if(!service.isLoggedIn())
    {
      // Not being logged in only logs a warning; the upload still proceeds if a session exists.
      Log.w("lanladex.UploadPhotoTask", "trigger upload but lanladex is not logged in");
    }

    if(service.hasSession())
    {
      final ElementKey key = service.getAccount().getBackend().getRootKey();
      // The backend root key serves as both parts of the upload path.
      final OwnerElementKey uploadPath = new OwnerElementKey(key, key);
      final TorrentSession root = FolderSelectionPageFragment.findOrCreateUploadFolder(service);

      if(root != null)
      {
        service.getUploadManager().queueUpload(root, uploadFile, automatic, uploadPath, true);
      }
      else
      {
        notifyUser("couldn't get or create folder with path " + uploadPath);
      }
    }
    else
    {
      notifyUser("no session available for photo upload.");
    }
    return null;
  }

  /**
   * Writes the message as a warning under the same log tag.
   */
  private String notifyUser(String msg)
  {
    Log.w("lanladex.UploadPhotoTask", msg);
    return msg;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
  }
}
