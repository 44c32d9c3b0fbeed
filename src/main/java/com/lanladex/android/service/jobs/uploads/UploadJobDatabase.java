/*
 * Keeps one SQLite row per upload, keyed by the local file's absolute path, so uploads can be
 * rebuilt after a restart. saveUpload replaces the row each time a job persists, removeUpload and
 * updateUploadPath change it by path, and restoreUploads reads every row back, hands runnable ones
 * to the UploadManager and deletes rows whose file is gone or that fail to parse. Every method is
 * synchronized and opens and closes the writable database itself, so calls on one helper never
 * overlap.
 */
package com.lanladex.android.service.jobs.uploads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.error.FlaggedException;
import app.io.OwnerElementKey;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.service.LanladexService;
import keystore.ItemKeyParser;
import network.ConnectivityChecker;
import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class UploadJobDatabase extends SQLiteOpenHelper {

	private static final String TAG = "lanladex.jobsDb";

	private static final String DB_NAME = "Jobs.db";
	/**
	 * Any version change drops the table in onUpgrade, so raising this discards all saved uploads.
	 */
	private static final int DB_VERSION = 7;
	private static final String TABLE_UPLOADS = "uploads";
	private static final String DB_PATH = "path";
	private static final String DB_TARGET_KEY = "targetKey";
	private static final String DB_LANLADEX_FILE_NAME = "lanladexFileName";
	private static final String DB_FILE_KEY = "fileKey";
	private static final String DB_OWNER = "owner";
	private static final String DB_AUTOMATIC_UPLOAD = "automaticUpload";

	private final LanladexService service;

	public UploadJobDatabase(LanladexService service) {
		super(service.getApplicationContext(), DB_NAME, null, DB_VERSION);
		this.service = service;
	}

	public final synchronized void saveUpload(UploadJob job) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			File file = job.getFile();
			// replace an existing entry for the same path
			db.delete(TABLE_UPLOADS, DB_PATH + "=?", new String[] { file.getAbsolutePath() });

			ContentValues values = new ContentValues();
			values.put(DB_PATH, file.getAbsolutePath());
			values.put(DB_TARGET_KEY, job.getFolder().getInfoHash().toBytes());
			values.put(DB_LANLADEX_FILE_NAME, job.getName());
			// A null key is stored as SQL NULL, which restoreUploads treats as a new upload to
			// queue.
			values.put(DB_FILE_KEY, job.getFileKey() != null ? job.getFileKey().toBytes() : null);
			// Built from the current account's root key in both parts, not from the job's owner.
			values.put(DB_OWNER, new OwnerElementKey(service.getAccount().getBackend().getRootKey(), service.getAccount().getBackend().getRootKey()).toBytes());
			// The boolean is stored as 1 or 0, which restoreUploads reads back with == 1.
			values.put(DB_AUTOMATIC_UPLOAD, job.isAutomatic());
			db.insert(TABLE_UPLOADS, null, values);
		} finally {
			db.close();
		}
	}

	public final synchronized void removeUpload(UploadJob job) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(TABLE_UPLOADS, DB_PATH + "=?", new String[] { job.getFile().getAbsolutePath() });
		} finally {
			db.close();
		}
	}

	/**
	 * Moves the row for oldPath to the job's current path; if no row has oldPath nothing changes.
	 */
	public final synchronized void updateUploadPath(UploadJob job, String oldPath) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = new ContentValues(1);
			values.put(DB_PATH, job.getFile().getAbsolutePath());
			db.update(TABLE_UPLOADS, values, DB_PATH + "=?", new String[] { oldPath });
		} finally {
			db.close();
		}
	}

	public final synchronized void restoreUploads(UploadManager manager, File camDir) {
		SQLiteDatabase db = getWritableDatabase();
		// Rows to delete are gathered and removed only after the cursor is closed.
		List<String> paths = new ArrayList<String>();
		try {
			{
				// This order fixes the indexes 0 to 5 used by the cursor reads below.
				String[] columns = {
						DB_PATH,
						DB_TARGET_KEY,
						DB_LANLADEX_FILE_NAME,
						DB_FILE_KEY,
						DB_OWNER,
						DB_AUTOMATIC_UPLOAD
				};
				Cursor cursor = db.query(TABLE_UPLOADS, columns, null, null, null, null, null);
				try {
					if (cursor.moveToFirst()) {
						do {

							String path = cursor.getString(0);
							if (path != null) {
								try {
									ItemKey targetKey = ItemKeyParser.parse(cursor.getBlob(1));
									TorrentSession parent = findFolder(targetKey);
									// Type 2 targets with no folder found are skipped but keep
									// their row, so the next restore tries them again.
									if (targetKey.getType() == 2 && parent == null) {
										// roof uploads are not restored while their target folder is missing
									} else {
										{
											boolean isAutomatic = cursor.getInt(5) == 1;
											boolean resumePending = true;

											if (isAutomatic) {
												// An automatic upload resumes only when connected,
												// photo upload is on, and wifi-only is off or the
												// device is on wifi; e.g. wifi-only on mobile data
												// gives false, and the row is kept for later.
												if (!(ConnectivityChecker.isConnected(service) && AppPreferences.isPhotoUploadEnabled(service) && !(AppPreferences.isUploadWifiOnly(service) && !ConnectivityChecker.isWifi(service)))) {
													resumePending = false;
												}
											}
											if (resumePending) {
												File localFile = new File(path);
												String lanladexFileName = cursor.getString(2);
												byte[] fileKey = cursor.getBlob(3);
												ItemKey owner = ItemKeyParser.parse(cursor.getBlob(4));
												// files from the camera directory
												boolean isUploadFromCam = camDir.equals(localFile.getParentFile());
												if (localFile.exists()) {
													// Rows without a file key are queued as new uploads;
													// rows with one are added as resumable against that
													// key, with the file's modification time.
													if (fileKey == null) {
														manager.queueUpload(parent, localFile, isAutomatic, owner, false);
													} else {
														manager.addResumableUpload(parent, ItemKeyParser.parse(fileKey), lanladexFileName, localFile, owner, false, isUploadFromCam, localFile.lastModified(), isAutomatic);
													}
												} else {
													// target has been removed
													paths.add(path); // remove stale upload DB entry
												}
											}
										}
									}
								} catch (RuntimeException e) {
									// exception might be caused by an invalid db state
									// should just delete these values
									Log.w(TAG, "deleting persisted db upload because of an exception: " + path, e);
									paths.add(path);
								}
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}

			// delete invalid entries
			for (String path : paths) {
				db.delete(TABLE_UPLOADS, DB_PATH + "=?", new String[] {
					path
				});
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Returns null when the lookup finds nothing or fails with FlaggedException; a found folder
	 * gets at most 1 s to become ready, and an interrupt keeps the folder but restores the flag.
	 */
	private TorrentSession findFolder(ItemKey targetKey) {
		TorrentSession parent = null;
		try {
			parent = (TorrentSession) service.getStorageBackend().lookup(targetKey);
			if (parent != null) {
				parent.awaitReady(1 * 1000);
			}
		} catch (FlaggedException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return parent;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// restoreUploads names its columns, so their order here need not match its indexes.
		db.execSQL("CREATE TABLE " + TABLE_UPLOADS + " (" + DB_PATH + " TEXT, " + DB_FILE_KEY + " BLOB, " + DB_LANLADEX_FILE_NAME + " TEXT, " + DB_OWNER + " BLOB, " + DB_TARGET_KEY + " BLOB, " + DB_AUTOMATIC_UPLOAD + " INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOADS);
		db.execSQL("CREATE TABLE " + TABLE_UPLOADS + " (" + DB_PATH + " TEXT, " + DB_FILE_KEY + " BLOB, " + DB_LANLADEX_FILE_NAME + " TEXT, " + DB_OWNER + " BLOB, " + DB_TARGET_KEY + " BLOB, " + DB_AUTOMATIC_UPLOAD + " INTEGER);");
	}
}
