package com.lanladex.android.autoupload;

import java.io.File;

/**
 * The {@link AutoUploadFile} class represents a single file which is scheduled for automatic upload
 * to lanladex.
 */
public final class AutoUploadFile
{
  
  final File sourceFile;
  final File targetFile;
  /**
   * This is the flag at construction. markProcessed changes the database row, not this field.
   */
  final boolean processed;

  /**
   * Constructor
   * 
   * @param sourceFile the local source file
   * @param targetFile the remote target file
   * @param processed only true if file has already been processed by the {@link AutoUploadProcessor}
   */
  public AutoUploadFile(File sourceFile, File targetFile, boolean processed)
  {
    // Every instance refers to a source that existed and was not a directory when it was built. A
    // null sourceFile fails here with a NullPointerException.
    if(!sourceFile.exists() || sourceFile.isDirectory())
    {
      throw new IllegalArgumentException("Can't instantiate AutoUploadFile because source either doesn't exist or is a directory");
    }
    
    this.sourceFile = sourceFile;
    this.targetFile = targetFile;
    this.processed = processed;
  }

  @Override
  public final String toString()
  {
    return "AutoUploadFile " + sourceFile.getAbsolutePath() + " -> " + targetFile.getAbsolutePath();
  }

}
