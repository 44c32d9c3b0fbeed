/*
 * Accepts names that start with the given prefix and end in ".db"; DbFileMigrator uses it to pick
 * the files it renames.
 */
package app.filecache;

import java.io.File;
import java.io.FilenameFilter;

final class DbFileFilter implements FilenameFilter{
	private final String prefix;

	DbFileFilter(String prefix) {
		this.prefix = prefix;
	}
	@Override
	public final boolean accept(File dir, String name) {
		return name.startsWith(prefix) && name.endsWith(".db");
	}
}
