package com.lanladex.android.autoupload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The {@link AutoUploadDatabaseHelper} class provides access to the AutoUploadDatabase which holds
 * entries for all the files which are scheduled for automatic upload.
 */
public final class AutoUploadDatabaseHelper extends SQLiteOpenHelper
{

  private static final String AUTO_UPLOAD_TABLE_NAME = "auto_upload_files";
  private static final String C_ID = BaseColumns._ID;
  private static final String C_SOURCE_FILENAME = "source_filename";
  private static final String C_TARGET_FILENAME = "target_filename";
  private static final String C_CREATED_ON = "created_on";
  private static final String C_PROCESSED = "processed";
  private static final String DATABASE_NAME = "AutoUploadDatabase.db";
  /**
   * Raising this runs onUpgrade, which drops the table and every pending entry.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * Constructor
   * 
   * @param context
   */
  public AutoUploadDatabaseHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Check if the given {@link AutoUploadFile} is present in the {@link AutoUploadDatabaseHelper}
   * 
   * @param autoUploadFile the file to check for inclusion
   * @return true if the file is included, false otherwise
   */
  public final boolean contains(AutoUploadFile autoUploadFile)
  {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try
    {
      db = getReadableDatabase();
      // Entries match on the absolute source path only; the target path is not compared.
      cursor =
          db.query(AUTO_UPLOAD_TABLE_NAME, null, C_SOURCE_FILENAME + " = ?", new String[] {autoUploadFile.sourceFile.getAbsolutePath()}, null, null, null);
      return cursor.getCount() > 0;
    }
    finally
    {
      if(cursor != null && !cursor.isClosed())
      {
        cursor.close();
      }

      // Each method opens and closes the database itself, so no handle stays open between calls.
      if(db != null && db.isOpen())
      {
        db.close();
      }
    }
  }

  /**
   * Inserts the given {@link AutoUploadFile} into the {@link AutoUploadDatabaseHelper}. If an entry
   * for the given {@link AutoUploadFile} already exists, a {@link SQLException} is thrown.
   * 
   * @param autoUploadFile the file to insert into the database
   */
  public final void insert(AutoUploadFile autoUploadFile)
  {
    // The check and the insert use separate database opens and are not one transaction.
    // Duplicate-free inserts depend on callers serialising, as AutoUploadProcessor does with its
    // lock.
    if(contains(autoUploadFile))
    {
      throw new SQLException("Item already exists");
    }

    SQLiteDatabase db = null;
    try
    {
      db = getWritableDatabase();

      final ContentValues fileValues = new ContentValues();
      fileValues.put(C_SOURCE_FILENAME, autoUploadFile.sourceFile.getAbsolutePath());
      fileValues.put(C_TARGET_FILENAME, autoUploadFile.targetFile.getAbsolutePath());
      // Wall-clock milliseconds at the time of insertion.
      fileValues.put(C_CREATED_ON, Calendar.getInstance().getTimeInMillis());
      // The column is an int, so the flag is stored as 1 or 0.
      fileValues.put(C_PROCESSED, autoUploadFile.processed ? 1 : 0);
      db.insert(AUTO_UPLOAD_TABLE_NAME, null, fileValues);
    }
    finally
    {
      if(db != null && db.isOpen())
      {
        db.close();
      }
    }
  }

  /**
   * Returns all {@link AutoUploadFile} entries in the {@link AutoUploadDatabaseHelper} that have
   * not yet been processed.
   * 
   * @return a collection of {@link AutoUploadFile}s
   */
  public final List<AutoUploadFile> getUnprocessedFiles()
  {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try
    {
      db = getReadableDatabase();
      List<AutoUploadFile> unprocessedFiles = new ArrayList<AutoUploadFile>();
      // list of source file paths that no longer exist
      List<String> skippedSourcePaths = new ArrayList<String>();

      // Only rows still flagged 0 are read; processed rows stay in the table.
      cursor = db.query(AUTO_UPLOAD_TABLE_NAME, null, C_PROCESSED + " = 0", null, null, null, null);

      for(int i = 0; i < cursor.getCount(); i++)
      {
        cursor.moveToPosition(i);

        // only get the files which actually exist on the device
        String sourceFilePath = cursor.getString(cursor.getColumnIndex(C_SOURCE_FILENAME));
        File sourceFile = new File(sourceFilePath);
        String targetFilePath = cursor.getString(cursor.getColumnIndex(C_TARGET_FILENAME));
        File targetFile = new File(targetFilePath);
        boolean processed = cursor.getInt(cursor.getColumnIndex(C_PROCESSED)) != 0;
        // Rows whose source file is gone are only collected here and deleted after the cursor is
        // closed, so no rows are removed while the cursor is being walked.
        if(sourceFile.exists())
        {
          unprocessedFiles.add(new AutoUploadFile(sourceFile, targetFile, processed));
        }
        else
        {
          String skipMessage = "skipping file: " + sourceFilePath + " (does not exist anymore)";
          skippedSourcePaths.add(sourceFilePath);
        }

      }

      // clean up the DB: delete all entries that represent files which could not be found.
      if(cursor != null && !cursor.isClosed())
      {
        cursor.close();
      }

      for(String skippedSourcePath : skippedSourcePaths)
      {
        // Deletes by source path, so every row with that path is removed.
        db.delete(AUTO_UPLOAD_TABLE_NAME, C_SOURCE_FILENAME + "=?", new String[] {skippedSourcePath});
      }

      return unprocessedFiles;
    }
    finally
    {
      if(cursor != null && !cursor.isClosed())
      {
        cursor.close();
      }

      if(db != null && db.isOpen())
      {
        db.close();
      }
    }
  }

  /**
   * Marks an {@link AutoUploadFile} in the {@link AutoUploadDatabaseHelper} as processed.
   * 
   * @param autoUploadFile the file to mark as processed
   */
  public final void markProcessed(AutoUploadFile autoUploadFile)
  {
    // Throws if no row has this source path. The update then sets processed on all rows with that
    // path.
    if(!contains(autoUploadFile))
    {
      throw new SQLException("Can't update file. Not found.");
    }
    SQLiteDatabase db = null;
    try
    {
      db = getReadableDatabase();

      final ContentValues fileValues = new ContentValues();
      fileValues.put(C_PROCESSED, 1);
      db.update(AUTO_UPLOAD_TABLE_NAME, fileValues, C_SOURCE_FILENAME + " = ?", new String[] {autoUploadFile.sourceFile.getAbsolutePath()});

    }
    finally
    {
      if(db != null && db.isOpen())
      {
        db.close();
      }
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    // Source paths carry no unique constraint; insert's contains check is the only thing keeping
    // them unique.
    db.execSQL("create table " + AUTO_UPLOAD_TABLE_NAME + "(" + C_ID + " integer primary key autoincrement, " + C_SOURCE_FILENAME + " text not null, " + C_TARGET_FILENAME + " text not null, " + C_CREATED_ON + " integer not null, " + C_PROCESSED + " int not null" + ");");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Any version change discards all stored entries, including unprocessed ones.
    db.execSQL("drop table if exists " + AUTO_UPLOAD_TABLE_NAME + ";");
    db.execSQL("create table " + AUTO_UPLOAD_TABLE_NAME + "(" + C_ID + " integer primary key autoincrement, " + C_SOURCE_FILENAME + " text not null, " + C_TARGET_FILENAME + " text not null, " + C_CREATED_ON + " integer not null, " + C_PROCESSED + " int not null" + ");");
  }
}
