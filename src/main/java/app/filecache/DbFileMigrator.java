/*
 * Moves prefix-named ".db" files into the numbered data file layout. The constructor snapshots the
 * matching files of one directory. migrate then deletes the lock and index files that sit beside
 * the target directory. It renames each snapshotted file into that directory under
 * DataFile.fileName of the number in its name.
 */
package app.filecache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.solrira.FileException;
import java.io.File;
import java.util.ArrayList;

public class DbFileMigrator{
	private static final Logger LOG = LoggerFactory.getLogger(DbFileMigrator.class);
	private ArrayList<File> files;
	private String prefix;
	
	public DbFileMigrator(File dir, String prefix) {
		File[] allFiles = dir.listFiles(new DbFileFilter(prefix));
		this.prefix = prefix;
		files = new ArrayList<File>();
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// list empty.
		if(allFiles != null)
			for(File f : allFiles)
				files.add(f);
	}

	public final void migrate(File dir) throws FileException{
		//cleanup old
		File lock = new File(dir.getParent(), prefix + ".lock");
		// A lock that exists but cannot be deleted aborts the migration before any file is
		// renamed.
		if(lock.exists() && !lock.delete())
			throw new FileException("Could not cleanup old database", lock);
		File index = new File(dir.getParent(), prefix + ".index");
		if(index.exists())
			index.delete();
		for(File f:files){
			String name = f.getName();
			//convert
			name = name.substring(prefix.length(), name.length()-3); //strip prefix and extension
			try{
				if(!f.renameTo(new File(dir, DataFile.fileName(Integer.parseInt(name)))))
					throw new FileException("Could not convert old database file", f);
			}catch(NumberFormatException e){
				LOG.warn("@morgan Skipping file "+f+" in conversion");
			}
		}
	}
}
