package com.lanladex.android.autoupload;

import java.io.File;

/**
 * The {@link AutoUploadFolder} class represents a folder which is scheduled for auto-upload to lanladex. The entries inside that folder should be persisted in the
 * {@link AutoUploadDatabaseHelper} for further processing on an {@link AutoUploadProcessor}.
 */
public final class AutoUploadFolder
{
  final File localFolder;
  final File remoteFolder;

  /**
   * Constructor
   * 
   * @param localFolder the local folder
   * @param remoteFolder the remote folder
   */
  public AutoUploadFolder(File localFolder, File remoteFolder)
  {
    // No checks are made here. scanFolders rejects a localFolder that is null, missing, unreadable
    // or a plain file. remoteFolder is used only for its path.
    this.localFolder = localFolder;
    this.remoteFolder = remoteFolder;
  }
}
