package edit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec2.FileUtil;
import app.io.OwnerElementKey;

import com.lanladex.android.GlobalFlags;

import keystore.ItemKeyParser;

import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs after login. For each stored row it either re-uploads, cleans up, or watches the file
 * again.
 */
final class RestoreTask implements Runnable {
	final EditDatabase database;

	RestoreTask(EditDatabase database) {
		this.database = database;
	}

	@Override
	public final void run() {
		// read the observer list from db and create observers
		final SQLiteDatabase db = database.getWritableDatabase();
		try {
			// query the list of observed locations
			final List<File> delete = new LinkedList<File>();

			// The indices 0 to 6 used below follow this projection, not the table's column order.
			final Cursor observers = db.query(EditDatabase.TABLE_NAME, new String[] { "filename",
					"size", "moddate","targetKey", "fileKey", "lanladexFileName", "owner" }, null, null, null, null,
					null);
			try {
				if (observers.moveToFirst()) {
					do {
						// we need to check if the file still exists ->Otherwise delete db entry
						String fileName = observers.getString(0);
						long size = observers.getLong(1);
						long moddate = observers.getLong(2);
						TorrentSession target = (TorrentSession) database.service.getStorageBackend()
								.lookupBytes(observers.getBlob(3));
						byte[] fileKeyBytes = observers.getBlob(4);
						String lanladexFileName = observers.getString(5);
						// Index 6 is the owner column. The parsed value is checked against the
						// current user below.
						ItemKey fileKey = ItemKeyParser.parse(observers.getBlob(6));

						File localFile = new File(fileName);

						// Rows of another owner, rows whose file is gone, and rows whose target is
						// not found are queued for removal.
						if (fileKey.equals(new OwnerElementKey(database.service.getAccount().getUserId(), database.service.getAccount().getUserId())) && localFile.exists()
								&& target != null) {
							// Changed means the size or modification date differs from the stored
							// snapshot.
							boolean changed = !FileUtil.isUpToDate(localFile, size, moddate);
							long lastModified = localFile.lastModified();
							boolean locked = FileUtils.isFileLocked(localFile);
							
							if (GlobalFlags.debuggable) {
								String message = "file=" + localFile.getName() + ", changed=" + changed + ", locked=" + locked;
							}
							// create the observer
							if (changed && !locked) {
								database.uploads.addResumableUpload(target, ItemKeyParser.parse(fileKeyBytes), lanladexFileName, localFile, new OwnerElementKey(database.service.getAccount().getUserId(), database.service.getAccount().getUserId()), true, true, lastModified, false);
								// Queue for deletion of file and entry in db
								delete.add(localFile);								
							} else if (!changed && !locked) {
								FileUtils.scheduleCleanup(localFile);
								delete.add(localFile);
							} else {
								if (changed) {
									database.uploads.addResumableUpload(target, ItemKeyParser.parse(fileKeyBytes), lanladexFileName, localFile, new OwnerElementKey(database.service.getAccount().getUserId(), database.service.getAccount().getUserId()), true, true, lastModified, false);
								}
								// The row is kept here, so the file is restored again on the next
								// login.
								database.observers.put(localFile, new EditFileObserver(database.uploads, target, ItemKeyParser.parse(fileKeyBytes), lanladexFileName,
										localFile, database.service.getAccount()));
							}
						} else {
							// Queue for deletion of file and entry in db
							delete.add(localFile);
						}
					} while (observers.moveToNext());
				}
			} finally {
				observers.close();
			}

			// now delete file and entries for which files no longer exists
			if (!delete.isEmpty()) {
				// here we can do the deletion of the db entries
				final String[] values = new String[delete.size()];
				// One placeholder per path. For example, 3 paths give "IN (?, ?, ?)" once the
				// trailing ", " is cut off.
				final StringBuilder query = new StringBuilder("DELETE FROM " + EditDatabase.TABLE_NAME
						+ " WHERE filename IN (");
				for (int i = 0; i < delete.size(); i++) {
					query.append("?, ");
					values[i] = delete.get(i).getAbsolutePath();
				}
				// Execute the delete statement
				String strQuery = query.substring(0, query.length() - 2) + ")";
				// The delete runs only after the cursor is closed, and it removes database rows
				// only, not files.
				db.execSQL(strQuery, values);
			}
		} finally {
			db.close();
		}		
	}
}
