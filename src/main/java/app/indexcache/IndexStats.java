/*
 * Counters describing one index, persisted inside the index file. The reading constructor expects
 * a version byte of 1 followed by eight longs, in the same order IndexFile.save writes them. The
 * deprecated fields keep their slots so that this layout stays fixed.
 */
package app.indexcache;

import java.io.DataInputStream;
import java.io.IOException;

public final class IndexStats {
	long created;
	public long size;
	public long addEntries;
	@Deprecated
	long replacedEntries;
	public long gets;
	@Deprecated
	long puts;
	public long contains;
	public long removes;
	
	public IndexStats(){
		// Fresh stats record the creation time, and all counters start at zero.
		created = System.currentTimeMillis();
	}

	public IndexStats(DataInputStream input) throws IOException{
		byte version = input.readByte();
		if(version != 1)
			throw new IOException("Invalid version: " + version);
		created = input.readLong();
		size = input.readLong();
		addEntries = input.readLong();
		replacedEntries = input.readLong();
		gets = input.readLong();
		puts = input.readLong();
		contains = input.readLong();
		removes = input.readLong();
	}

	@Override
	public final String toString(){
		// Lists every counter except created.
		String log = "";
		log += "Size: " + size + "\n";
		log += "addEntries: " + addEntries + "\n";
		log += "replacedEntries: " + replacedEntries + "\n";
		log += "gets: " + gets + "\n";
		log += "puts: " + puts + "\n";
		log += "contains: " + contains + "\n";
		log += "removes: " + removes + "\n";
		return log;
	}
}
