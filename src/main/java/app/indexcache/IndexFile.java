/*
 * Holds one folder's hash-to-offset index and its statistics, loaded from and saved to a file
 * named "index" in that folder. The file is a version byte, then the IndexStats block, then the
 * IndexMap block. The constructor falls back to an empty map and fresh stats when the file is
 * missing, has another version or fails to parse. removeOlderThan drops every entry whose offset
 * lies below a block end.
 */
package app.indexcache;

import app.solrira.FileException;
import app.util.IntCollector;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class IndexFile{
	public IndexStats stats;
	public IndexMap map;
	public File indexFile;
	
	public IndexFile(File folder){
		indexFile = new File(folder, "index");
		try{
			// A missing file throws FileNotFoundException, which is an IOException, so it takes
			// the reset path below.
			DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile), 100000));
			try{
				String name = folder.getName();
				byte version = input.readByte();
				if(version != 1)
					throw new IOException("Invalid version: "+version);
				this.stats = new IndexStats(input);
				// The folder name selects the map-size override property inside IndexMap.
				this.map = new IndexMap(name, input);
			}finally{
				input.close();
			}
		}catch(IOException e){
			//nothing or faulty data - this is ok.
			reset(folder.getName());
		}
	}

	public final void reset(String indexName) {
		this.map = new IndexMap(indexName);
		this.stats = new IndexStats();
	}
	
	public final long get(int hash) {
		// Returns -1 when the hash is absent.
		return map.get(hash);
	}

	/**
	 * Add new entry to map, or replace one with a same hash
	 *
	 * @param hash hash of the entry
	 */
	public final void put(int hash, long offset, boolean newEntry) {
		map.put(hash, offset);
		IndexStats s = this.stats;
		
		// A put that is not a new entry is counted in removes.
		if(newEntry)
			s.addEntries++;
		else
			s.removes++;
	}

	public final void removeOlderThan(final long endOfBlock) {
		// Keys are collected first and removed afterwards, so the map is not changed while it is
		// being iterated.
		final IntCollector c = new IntCollector();
		this.map.forEach(new OldEntryCollector(endOfBlock, c));
		c.forEach(new IndexRemover(this));
	}

	public final void save(long maxOffset) throws FileException {
		try{
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
			try{
				output.writeByte(1);
					//write stats
					stats.size = maxOffset; //store size for statistics
					IndexStats s = this.stats;
					// Stats version byte, which the IndexStats constructor reads back before its
					// eight longs, in this order.
					output.writeByte(1); //version
					output.writeLong(s.created);
					output.writeLong(s.size);
					output.writeLong(s.addEntries);
					output.writeLong(s.replacedEntries);
					output.writeLong(s.gets);
					output.writeLong(s.puts);
					output.writeLong(s.contains);
					output.writeLong(s.removes);
				map.writeTo(output);
			}finally{
				output.close();
			}
		}catch(IOException e){
			// Also catches an IOException that IndexMap.writeTo rethrows unchecked.
			throw new FileException(e, indexFile);
		}
	}
}
