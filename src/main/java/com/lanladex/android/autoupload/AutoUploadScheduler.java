package com.lanladex.android.autoupload;

import android.content.Context;

/**
 * The {@link AutoUploadScheduler} class provides functionality to schedule autoupload of a list of
 * folders.
 */
public final class AutoUploadScheduler
{

  public Context context;

  /**
   * Constructor
   * 
   * @param context
   */
  public AutoUploadScheduler(Context context)
  {
    this.context = context;
  }

  /**
   * Starts the auto-upload process
   */
  public final void start()
  {
    // Each call scans on a new thread. Passing false stores new files as unprocessed, so
    // scheduleUploads picks them up in the same run.
    Runnable folderScanner = new AutoUploadFolderScanner(this, context, false);
    new Thread(folderScanner).start();
  }
}
