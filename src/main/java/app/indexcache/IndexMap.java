/*
 * Maps int hashes to non-negative long offsets using one of two backing maps, with exactly one set
 * at a time. SmallIntMap holds int values and LargeIntMap holds long values. A small map is
 * promoted to a large one the first time a value above Integer.MAX_VALUE is put, and it is never
 * demoted. The serialized form is a version byte (1 for int values, 2 for long values), then the
 * entry count, then the key/value pairs; the reading constructor accepts either version.
 */
package app.indexcache;

import app.collections.LargeIntMap;
import app.collections.SmallIntMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.visitors.LongEntryVisitor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexMap{
	private static final Logger log = LoggerFactory.getLogger(IndexMap.class);
	/**
	 * Null once the map is promoted; largeMap is set instead.
	 */
	private SmallIntMap smallMap;
	private LargeIntMap largeMap;
	
	public IndexMap(String name){
		// Default initial capacity of 32.
		createMap(name, 32, false);
	}
	
	public IndexMap(String name, DataInputStream input) throws IOException{
		byte version = input.readByte();
		if(version == 1 || version == 2){
			int size = input.readInt();
			//initialize as large buffer unless it contains no long entries
			createMap(name, size, version != 1);
			for(int i=0; i<size; i++){
				int key = input.readInt();
				long value = (version == 1) ? input.readInt() : input.readLong();
				// A negative offset marks the data as corrupt, and IndexFile then starts over with
				// an empty map.
				if(value < 0)
					throw new IOException("Negative value");
				put(key, value);
			}
		}else{
			throw new IOException("Cache map is corrupted");
		}
	}
	
	private void createMap(String name, int size, boolean alwaysUseLargeMap) {
		//map size can be overridden by a system property
		String mapSizeStr = System.getProperty("solrira.mapsize."+name);
		if(mapSizeStr != null){
			log.info("Found mapsize parameter "+mapSizeStr+" for a map with "+ size+" entries");
			//warn if map size is approaching
			int newSize = Integer.parseInt(mapSizeStr);
			// Warns when the entry count exceeds four fifths of the configured size: with 800
			// entries and a setting of 900, 800/4*5 is 1000, which is above 900.
			if(size/4*5 > newSize)
				log.warn("@OPERATIONS Solrira db named '"+name+"' approaches its limit. Current size: "+size+", " +
						"max size: "+ newSize+". Operations should probably split this server.");
			size = newSize;
		}
		// More than a million entries, or data that has long values, gets the large map.
		if(size > 1000000 || alwaysUseLargeMap)
			largeMap = new LargeIntMap(size);
		else
			smallMap = new SmallIntMap(size);
	}

	public final long get(int key){
		 if(smallMap == null){
			 // Absent keys yield -1, which is why stored offsets must be non-negative.
			 if(largeMap.contains(key))
				 return largeMap.get(key);
			 return -1;
		 }else{
			 if(smallMap.contains(key))
				 return smallMap.get(key);
			 return -1;
		 }
	}
	
	public final void remove(int key){
		 if(smallMap == null){
			 largeMap.remove(key);
		 }else{
			 smallMap.remove(key);
		 }
	}
	
	public final void put(int key, long value){
		assert value >= 0;
		if(smallMap == null){
			largeMap.put(key, value);
		}else{
			if(value > Integer.MAX_VALUE){
				//add to large and drop small
				LargeIntMap newMap = new LargeIntMap(Math.max(smallMap.size(), (int) (.75f * smallMap.capacity())));
				smallMap.forEach(new LargeMapCopier(newMap));
				largeMap = newMap;
				smallMap = null;
				
				// The new value is added only after the existing entries are copied.
				largeMap.put(key, value);
			}else{
				smallMap.put(key, (int) value);
			}
		}
	}
	
	public final void writeTo(final DataOutputStream output) {
		try{
			final IOException[] error = new IOException[1];
			if(smallMap == null){
				output.writeByte(2);
				output.writeInt(largeMap.size());
				largeMap.forEach(new LongEntryWriter(output, error));
			}else{ //content fits in an Integer
				output.writeByte(1);
				output.writeInt(smallMap.size());
				smallMap.forEach(new IntEntryWriter(output, error));
			}
			// The entry writers stop at the first write failure and leave the exception here. It
			// is rethrown unchecked, so a caller that catches IOException still sees the original
			// exception.
			if(error[0] != null)
				throw error[0];
		}catch(IOException e){
			throw IndexMap.<RuntimeException>sneakyThrow(e);
		}
	}
	
	public final void forEach(LongEntryVisitor v) {
		if(smallMap == null){
			largeMap.forEach(v);
		}else{
			// Int values are widened to long for the visitor.
			smallMap.forEach(new IntEntryForwarder(v));
		}
	}
	
	public final int[] keys() {
		if(smallMap == null){
			return largeMap.keys();
		}else{
			return smallMap.keys();
		}
	}
	
	/** Bytes the entries take: an int key and an int (small map) or long (large map) value each. */
	public final long usedBytes(){
		return (long) size() * (smallMap == null ? 12 : 8);
	}

	/** Entry counts of the map's parts; this map has one. */
	public final int[] sizes(){
		return new int[] { size() };
	}

	public final int size(){
		if(smallMap == null){
			return largeMap.size();
		}else{
			return smallMap.size();
		}
	}

	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original exception is thrown as is.
		throw (T) thrown;
	}
}
