/*
 * Reads records from one data file through a lazily opened handle. scan walks records from a start
 * offset up to the file length and hands each one to an EntryHandler, with the offset shifted by
 * min. It routes failures to an ErrorHandler. readEntry reads a single record at a given offset.
 * readRecord and openFile are the hooks WritableSegment overrides to open the file writable and to
 * track how far it has been read.
 */
package app.filecache;

import app.progress2.EntryHandler;
import app.solrira.ErrorHandler;
import app.solrira.FileException;
import app.solrira.ProcessingException;
import app.solrira.RangeException;
import app.solrira.StorageException;
import app.solrira.UnexpectedException;
import app.solrira.WrappedException;
import app.record.Record;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class ReadOnlySegment extends DataFile{
	protected LazyRandomAccessFile accessor;

	public ReadOnlySegment(File file, FilePool filePool) {
		super(file);
		// openFile is called here so that a subclass decides the access mode.
		accessor = openFile(file, filePool);
	}

	protected LazyRandomAccessFile openFile(File file, FilePool filePool) {
		return new LazyRandomAccessFile(file, filePool, false);
	}

	@Override
	public boolean scan(ErrorHandler errorHandler, long min, long start, long end, EntryHandler entryHandler) throws FileException, WrappedException, app.solrira.ListenerException{
		boolean myContinue = true;
		try{
			try{
				long length = accessor.length();
				// The loop ends as soon as the handler returns false. length is read once and is
				// only lowered by truncation.
				while(start < length && myContinue){
					assert start >= 0;
					try{
						Record record = readRecord(start, end, accessor);
						// The end of this record becomes the start of the next one.
						long position = accessor.filePointer();
						try{
							myContinue = entryHandler.handle(record, min+start);
						}catch(UnexpectedException e){
							errorHandler.onUnexpected(e);
						}
						start = position;
					}catch(StorageException e){
						errorHandler.onStorageError(e);
						// A storage error resumes at wherever the reader stopped, and scanning
						// continues.
						start = accessor.filePointer();
					}catch(ProcessingException e){
						errorHandler.onStorageError(e);
						// A processing error ends the scan of this file.
						start = length;
					}catch(RangeException e){
						//drop the rest of the file from this position
						try{
							accessor.setLength(start);
						}catch(IOException e2){
							// A handle that cannot be truncated keeps the tail; the scan still stops here.
						}
						// Ends the loop at the offending record, even when the file could not be
						// shortened.
						length = start;
					}
				}
			}catch(EOFException e){
				//we are at the end of one file. This is ok.
			}
			// True unless the handler asked to stop; an EOF in the middle of a record also returns
			// here.
			return myContinue;
		}catch(IOException e){
			throw new FileException(e, file);
		}
	}

	protected Record readRecord(long position, long maxLength, LazyRandomAccessFile file) throws IOException, ProcessingException, RangeException {
		file.seek(position);
		return Record.read(file, maxLength);
	}

	@Override
	public final Record readEntry(int[] size, long position) throws FileException, ProcessingException {
		try{
			Record record;
			try{
				// No length limit applies when reading a single known entry.
				record = readRecord(position, Long.MAX_VALUE, accessor);
			}finally{
				//report the number of bytes read
				if(size != null)
					size[0] = (int) (accessor.filePointer() - position);
			}
			return record;
		}catch(EOFException e){
			// A record cut short by end of file is reported as a processing error rather than an
			// IO error.
			throw new ProcessingException(e);
		}catch(IOException e){
			throw new FileException("Pos: "+position, e, file);
		}catch(RangeException e){
			throw new RuntimeException(e); //cant happen
		}
	}

	@Override
	public final void close() {
		accessor.close();
	}
}
