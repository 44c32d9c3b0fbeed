/*
 * Keeps typed records in an append-only file, with type 7 holding one serialized message. Writes
 * append a CacheRecord, and reads scan the whole file and keep the last record of the requested
 * type. A read compacts the file down to the last record of each type when it hits corruption, or
 * when it finds more than 5 matching records in a file over 3000 bytes. Compaction writes a .repl
 * file and swaps it in, and construction completes any such swap left on disk. Public methods
 * synchronize on the instance.
 */
package storage2;

import app.codec2.FileUtil;
import app.solrira.FileException;
import app.serial.reader.BaseMessage;
import collections.IntKeyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import serialization.ObjectSerializer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

	private static final Logger                           log = LoggerFactory.getLogger(FileCache.class);
	private static final ObjectSerializer serializer = new ObjectSerializer();
	private File file;

	public FileCache(File f) {
		// If a replacement file is left from an earlier compaction, it replaces f before use.
		file = replaceFile(f, new File(f.getAbsoluteFile() + ".repl"));
	}

	public final synchronized void put(BaseMessage object) {
		// A null message is stored as an empty record, which get later reads back as null.
		append(7, object == null ? new byte[0] : serializer.encode(object));
	}

	public final synchronized void append(int type, byte[] data) {
		try {
			// Opens the file in append mode on each call, so no stream stays open between writes.
			FileOutputStream s = new FileOutputStream(file, true);
			try {
				(new CacheRecord(type, data)).write(s, type == 8);
				s.flush();
			}
			finally {
				s.close();
			}
		}
		catch (IOException e) {
			throw new BaseRuntimeException(new FileException(e, file));
		}
	}

	public final synchronized BaseMessage get() {
		return (BaseMessage) serializer.fromBytes(readData(7));
	}

	// returns the data of the last record of the given type
	public final synchronized byte[] readData(int type) {
		int readCount = 0;
		byte[] data = null;
		try {
			FileInputStream s = new FileInputStream(file);
			try {
				try {
					while (true) {
						// Loops until CacheRecord throws: EOFException ends the scan normally, and
						// CorruptFileException triggers compaction.
						CacheRecord entry = new CacheRecord(s);
						if (entry.getType() == type) {
							readCount++;
							// Later matches overwrite earlier ones, so the last record of the type
							// wins, and an empty last record overwrites with null.
							data = entry.getData();
						}
					}
				}
				finally {
					s.close();
				}
			}
			catch (EOFException e) {}
			catch (CorruptFileException e) {
				log.error("file corrupt", e);
				// Compaction keeps only the records read before the corrupt one, so records after
				// it are lost.
				compact();
			}

			// For example, six type-7 records in a 4000-byte file trigger compaction, leaving one
			// record per type.
			if (readCount > 5 && file.length() > 3000) {
				compact();
			}
		}
		catch (FileNotFoundException e) {
			// A missing file means nothing has been written yet, so null is returned; a file that
			// exists but cannot be opened is an error.
			if (file.exists())
				throw new BaseRuntimeException(new FileException(e, file));
		}
		catch (IOException e) {
			throw new BaseRuntimeException(new FileException(e, file));
		}
		return data;
	}

	// keeps only the last record of each type
	private synchronized void compact() {
		try {
			IntKeyMap<CacheRecord> keep = new IntKeyMap<CacheRecord>();

			FileInputStream s = new FileInputStream(file);
			try {
				while (true) {
					CacheRecord entry = new CacheRecord(s);
					// Keyed by type, so each later record replaces the earlier one of its type.
					keep.put(entry.getType(), entry);
				}
			}
			catch (EOFException | CorruptFileException e) {
				s.close();

				// Rewriting happens only once the scan stops, either at end of file or at a
				// corrupt record.
				rewrite(keep);
			}
			finally {
				s.close();
			}
		}
		catch (IOException e) {
			throw new BaseRuntimeException(new FileException(e, file));
		}
	}

	private void rewrite(IntKeyMap<CacheRecord> keep) throws IOException {
		File tmp = new File(file.getAbsoluteFile() + ".repl");
		FileOutputStream s = new FileOutputStream(tmp);
		try {
			// Writes each kept type once, with type 8 again written with the compress flag; the
			// order follows the map's key iteration.
			for (int type : keep.keys()) {
				CacheRecord msg = keep.get(type);
				if (msg != null)
					msg.write(s, msg.getType() == 8);
			}
		}
		finally {
			s.close();
		}

		// The rewritten file takes the original name, so file keeps pointing at the same path.
		file = replaceFile(file, tmp);
	}

	private static File replaceFile(File f, File repl) {
		// With no replacement file present, f is returned unchanged.
		if (repl.exists()) {
			// The old file must be deleted before the rename; if deletion fails and the file
			// still exists, the replacement is aborted.
			if (!f.delete() && f.exists())
				throw new BaseRuntimeException("Could not delete " + f.getAbsolutePath());
			try {
				// An interrupt during the rename surfaces as RuntimeException and leaves the .repl
				// file behind for the next construction to complete.
				FileUtil.renameWithRetry(repl, f, 5000);
			}
			catch (InterruptedException e) {
				throw new RuntimeException("Rename failed", e);
			}
		}
		return f;
	}
}
