package com.lanladex.android.autoupload;

import android.content.Context;

import com.lanladex.android.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link AutoUploadFolderScanner} class provides functionality to scan the photo source folder
 * and schedules the photos for upload
 */
public final class AutoUploadFolderScanner implements Runnable
{

  final AutoUploadScheduler autoUploadScheduler;
  private final Context context;
  /**
   * Passed straight through as the processed flag stored for newly found files.
   */
  private final boolean automaticUpload;

  /**
   * Constructor
   * 
   * @param autoUploadScheduler
   * @param context
   * @param automaticUpload
   */
  public AutoUploadFolderScanner(AutoUploadScheduler autoUploadScheduler, Context context, boolean automaticUpload)
  {
    this.autoUploadScheduler = autoUploadScheduler;
    this.context = context;
    this.automaticUpload = automaticUpload;
  }

  @Override
  public final void run()
  {
    final List<AutoUploadFolder> foldersToScanForAutoupload = new ArrayList<AutoUploadFolder>();

    final File photoSourceFolder = AppPreferences.getPhotoSourceFolder(context);

    // Without a configured, existing, readable directory, nothing is scanned. This also keeps
    // scanFolders from throwing for those cases.
    if(photoSourceFolder != null && photoSourceFolder.exists() && photoSourceFolder.isDirectory() && photoSourceFolder.canRead())
    {
      // Remote targets are built from this fixed path plus each local file name.
      final File photoTargetFolder = new File("/blubb/In/LanladexFolder");
      final AutoUploadFolder folderToScan = new AutoUploadFolder(photoSourceFolder, photoTargetFolder);
      foldersToScanForAutoupload.add(folderToScan);

      final AutoUploadProcessor autoUploadProcessor = new AutoUploadProcessor(context, foldersToScanForAutoupload);

      autoUploadProcessor.scanFolders(automaticUpload);
    }
  }
}
