package edit;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.event2.EventListener;
import app.event2.EventType;
import app.io.OwnerElementKey;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.service.jobs.uploads.UploadManager;

import pool.TaskExecutor;

import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
* Database to store the observers. So the information survives changes to the
* service and installation of the app (no cache)
* TODO: how to handle case: user logs in as user A, upload is started and user logs out and
* 			logs in as another B user(on the same phone). -> do we want to upload the B -
* changes in the A upload ??
*
*/
public final class EditDatabase extends SQLiteOpenHelper implements EventListener {

	// Database variables
	private static final String DATABASE_NAME = "edits";
	/**
	 * Package-private because RestoreTask queries and deletes rows by this name.
	 */
	static final String TABLE_NAME = "observers";
	/**
	 * Raising this makes onUpgrade drop the table, so every stored observer is lost on upgrade.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Package-private so RestoreTask can reach the service and upload manager.
	 */
	final LanladexService service;
	final UploadManager uploads;

	private EditFileObserver observer;
	/**
	 * Keyed by local file. RestoreTask also puts restored observers into this map.
	 */
	Map<File, EditFileObserver> observers;

	/**
	 * Restoring waits for ROOF_INITIALIZED, which LoginTask posts after a successful login.
	 */
	public EditDatabase(LanladexService service) {
		super(service.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		this.service = service;
		this.uploads = service.getUploadManager();

		observers = new HashMap<File, EditFileObserver>();
		service.getApp().getEventManager().register(this, EnumSet.of(EventType.ROOF_INITIALIZED));
	}

	/** The screen in front while edited files are watched, or null when none is. */
	private volatile android.app.Activity activity;

	public final void setActivity(android.app.Activity activity) {
		this.activity = activity;
	}

	/**
	 * adds an observer for the file to the table
	 * @param localFile
	 */
	public final void addObserver(TorrentSession target, ItemKey fileKey, String lanladexFileName, File localFile) {
		// A repeat call for the file already held in observer does nothing, so it inserts no
		// second row. A different file replaces observer, but the earlier one stays in the map.
		if (observer == null || !observer.getFile().equals(localFile)) {
			// create the observer and start watching
			observer = new EditFileObserver(uploads, target, fileKey, lanladexFileName, localFile, service.getAccount());
			EditFileObserver previous = observers.put(localFile, observer);
			if (previous != null) {
				previous.stopWatching();
			}

			// we have to store the observer path to the db
			final SQLiteDatabase db = getWritableDatabase();
			try {
				ContentValues row = new ContentValues();
				// The absolute path is the row key that removeObserver and RestoreTask delete by.
				row.put("filename", localFile.getAbsolutePath());
				// Size and moddate are a snapshot that RestoreTask compares through
				// FileUtil.isUpToDate to see whether the file changed while nothing watched it.
				row.put("size", localFile.length());
				row.put("moddate", localFile.lastModified());
				row.put("targetKey", target.getInfoHash().toBytes());
				row.put("lanladexFileName", lanladexFileName);
				row.put("fileKey", fileKey.toBytes());
				// RestoreTask compares this column with the current user's owner key, and a row
				// that does not match is deleted.
				row.put("owner", new OwnerElementKey(service.getAccount().getUserId(), service.getAccount().getUserId()).toBytes());

				db.insert(TABLE_NAME, null, row);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * removes an observer for the file from the table
	 *
	 * @param localFile the observed file, or null for the current observer
	 */
	public final void removeObserver(File localFile) {
		// get the File object from the observer
		EditFileObserver toRemove = null;
		// A null argument means the current observer; a given file is looked up in the map.
		if (localFile != null) {
			toRemove = observers.remove(localFile);
			if (observer != null && observer.getFile().equals(localFile)) {
				observer = null;
			}
		} else if (observer != null) {
			// we also have the observer var. we could use the one in this model
			// instance as well
			toRemove = observers.remove(observer.getFile());
			// The null-argument path always clears the current observer.
			observer = null;
		}

		if (toRemove != null) {
			if (GlobalFlags.debuggable) {
				String.format("observer found, removing: %s", toRemove.toString());
			}
			// stop watching
			toRemove.stopWatching();

			File file = toRemove.getFile();

			// delete the observer path from the db
			final SQLiteDatabase db = getWritableDatabase();
			try {
				// This deletes every row with this path, including duplicates.
				db.delete(TABLE_NAME, "filename=?", new String[]{file.getAbsolutePath()});
			} finally {
				db.close();
			}
		}
	}

	@Override
	public final void onEvent(EventType event, Object value) {
		if (EventType.ROOF_INITIALIZED.equals(event)) {
			// The restore runs on the task executor, not on the thread that delivers the event.
			TaskExecutor.instance.submit(new RestoreTask(this));
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// RestoreTask reads columns by its own projection order, not by this column order.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (filename TEXT, size INTEGER, moddate INTEGER, "
				+ "fileKey BLOB, lanladexFileName TEXT, targetKey BLOB, owner BLOB);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: any old version discards all rows and recreates the same schema.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		db.execSQL("CREATE TABLE " + TABLE_NAME + " (filename TEXT, size INTEGER, moddate INTEGER, "
				+ "fileKey BLOB, lanladexFileName TEXT, targetKey BLOB, owner BLOB);");
	}
}
