package com.lanladex.android.autoupload;

import android.content.Context;
import android.content.Intent;

import com.lanladex.android.service.LanladexService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link AutoUploadProcessor} class provides functionality to scan a list of folders and mark
 * all the files in them as scheduled for automatic upload to lanladex.
 */
public final class AutoUploadProcessor
{

  /**
   * The lock is static, so scans are serialised across all instances, not just within this one.
   */
  private static final Object lock = new Object();
  private Context context;
  private AutoUploadDatabaseHelper database;
  private List<AutoUploadFolder> folders;

  /**
   * Constructor
   * 
   * @param context
   * @param folders folders to inspect
   */
  public AutoUploadProcessor(Context context, List<AutoUploadFolder> folders)
  {
    this.context = context;
    this.database = new AutoUploadDatabaseHelper(context);
    this.folders = folders;
  }

  /**
   * Flags all files inside the folders specified in the constructor as being scheduled for
   * auto-upload. Those entries are persisted in the local DB for further processing.
   * 
   * @param automaticUpload the processed flag stored for newly found files
   */
  public final void scanFolders(boolean automaticUpload)
  {
    // synchronize everything here to avoid multiple executions of this method by accident
    synchronized(lock)
    {
      // The first invalid folder throws and ends the scan. Rows already inserted for earlier
      // folders remain, and scheduleUploads is not reached.
      for(AutoUploadFolder folder : folders)
      {
        if(folder.localFolder == null) { throw new IllegalArgumentException("folder is null"); }
        if(!folder.localFolder.exists()) { throw new IllegalArgumentException("does not exist on the local fs"); }
        if(!folder.localFolder.canRead()) { throw new IllegalArgumentException("is not readable"); }
        if(folder.localFolder.isFile()) { throw new IllegalArgumentException("is not a folder"); }

        // get all files in the source folder
        final List<AutoUploadFile> filesToUpload = new ArrayList<AutoUploadFile>();
        for(File file : folder.localFolder.listFiles())
        {
          // Only direct regular files are taken; subfolders are not descended into.
          if(file.isFile())
          {
            // The local name is kept under the remote folder, for example /a/b.jpg with remote /r
            // becomes /r/b.jpg.
            final File targetFile = new File(folder.remoteFolder.getAbsolutePath(), file.getName());
            filesToUpload.add(new AutoUploadFile(file, targetFile, automaticUpload));
          }
        }

        for(AutoUploadFile f : filesToUpload)
        {
          // Known source paths are skipped, so a rescan never resets the processed flag or the
          // target. insert would throw on a duplicate.
          if(!database.contains(f))
          {
            final String msg = "Adding " + f.sourceFile.getAbsolutePath() + " -> " + f.targetFile.getAbsolutePath() + " to AutoUploadDatabase";
            database.insert(f);
          }
        }
      }

      // do actual schedule
      scheduleUploads();
    }
  }

  /**
   * Gets a list of unprocessed files from the database, sends an intent to trigger the upload and
   * marks the file(s) as processed
   */
  private void scheduleUploads()
  {
    // This also returns unprocessed rows left from earlier scans, and it deletes rows whose source
    // files have vanished.
    List<AutoUploadFile> filesToSchedule = database.getUnprocessedFiles();
    for(AutoUploadFile fileToSchedule : filesToSchedule)
    {

      final String msg = "Scheduling file upload for " + fileToSchedule.toString();

      // trigger the upload of the current file
      final Intent intent = new Intent(context, LanladexService.class);
      intent.putExtra("extra.uploadLocalFilePath", fileToSchedule.sourceFile.getAbsolutePath());
      intent.putExtra("extra.uploadRemoteFilePath", fileToSchedule.targetFile.getAbsolutePath());
      // Always true here, whatever flag scanFolders was given.
      intent.putExtra("extra.automaticUpload", true);
      context.startService(intent);

      // mark file as processed to avoid it being taken into account once again for autoupload
      final String msg2 = "Marking " + fileToSchedule.toString() + " as processed";
      // The file is marked processed as soon as the service is started, not when the upload
      // finishes, so this path never schedules it again.
      database.markProcessed(fileToSchedule);
    }
  }
}
