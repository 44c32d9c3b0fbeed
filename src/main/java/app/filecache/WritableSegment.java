/*
 * A segment that can also append records. size is the logical end of the data: it is set at
 * construction and advanced by appends and by reads that go past it. append writes each record at
 * size, but only while size is below the shard limit and the segment is not sealed, and returns
 * the record's offset.
 */
package app.filecache;

import app.progress2.EntryHandler;
import app.solrira.ErrorHandler;
import app.solrira.FileException;
import app.solrira.ProcessingException;
import app.solrira.RangeException;
import app.solrira.WrappedException;
import app.record.Record;
import java.io.File;
import java.io.IOException;

public class WritableSegment extends ReadOnlySegment{
	/**
	 * Offset just past the last known record; at construction it is never above the file length.
	 */
	private long size;
	private boolean sealed = false;
	
	public WritableSegment(File file, FilePool filePool, long size) throws TruncatedFileException {
		super(file, filePool);
		// The file must hold at least the claimed size, otherwise data is missing.
		if(size > file.length())
			throw new TruncatedFileException(size+", "+file.length()+", "+file);
		this.size = size;
	}
	
	public WritableSegment(File folder, int dataFileNumber, FilePool fileRegistry) {
		super(new File(folder, fileName(dataFileNumber)), fileRegistry);
		this.size = 0;
	}

	@Override
	protected LazyRandomAccessFile openFile(File file, FilePool filePool) {
		return new LazyRandomAccessFile(file, filePool, true);
	}

	public final long append(Record record, long maxShardSize) throws FileException, SealedException {
		try{
			// Only the current size is checked, so the last record may cross maxShardSize: with
			// limit 110, size 100 and a 20-byte record, size reaches 120 and the next append
			// throws SealedException.
			if(size < maxShardSize && !sealed){
				long p = this.size;
				accessor.seek(p);
				record.writeTo(accessor);
				// With p = 100 and a 20-byte record, size becomes 120 and 100 is returned.
				this.size = p + record.getSize();
				assert size == accessor.position() : size + ", "+accessor.length()+", "+record;
				return p;
			}else{
				throw new SealedException();
			}
		}catch(IOException e){
			throw new FileException(e, file);
		}
	}
	
	@Override
	public final boolean scan(ErrorHandler errorHandler, long min, long start, long end, EntryHandler entryHandler) throws FileException, WrappedException, app.solrira.ListenerException{
		// start is at the logical end and the file holds no bytes beyond it, so the scan is
		// skipped.
		if(start == size && start == file.length())	{
			return true; 						 //no new data
		}else{									 //some new data
			return super.scan(errorHandler, min, start, end, entryHandler);
		}
	}
	
	@Override
	protected final Record readRecord(long position, long maxLength, LazyRandomAccessFile file) throws IOException, ProcessingException, RangeException {
		file.seek(position);
		Record record = Record.read(file, maxLength);
		//remember the furthest position read
		size = Math.max(size, file.filePointer());
		return record;
	}
	
	@Override
	public final long size(){
		return size;
	}
	
	public final long fileLength(){
		return file.length();
	}
	
	@Override
	public final WritableSegment openForWrite(){
		return this;
	}
	
	/**
	 * Return newLength if not sealed.
	 */
	@Override
	public final long clampToSize(long newLength) {
		return sealed ? super.clampToSize(newLength) : newLength;
	}	
}
