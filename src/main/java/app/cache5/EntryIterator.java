/*
 * Cursor over a DiskCache's data file that reads record by record from its first offset. In
 * visitor mode it yields a data record whose offset matches the index entry for its key hash;
 * otherwise it yields one the cache verifies. next() holds the accessLock in shared mode and the
 * cache monitor for the whole walk. Read failures go to the error handler, and the walk then skips
 * the record or moves a segment ahead.
 */
package app.cache5;

import app.cache.api.Cursor2;
import app.filecache.MissingDataFileException;
import app.indexcache.FastVisitor;
import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.ProcessingException;
import app.solrira.StorageException;
import app.solrira.UnexpectedException;
import app.solrira.WrappedException;
import app.solrira.WrapperException;
import app.record.DataRecord;
import app.record.Record;

final class EntryIterator implements Cursor2
{   long    nextOffset         ;
    DataRecord    entry              ;
    boolean skipCheck      ;
    FastVisitor visitor;
    final DiskCache cache;
    
    public EntryIterator(DiskCache c)
    {   this.cache = c;
        skipCheck = false;
        nextOffset = cache.dataFile.firstOffset();
        visitor = null;
    }

    /**
     * entry is set only by next(), so it is null until next() has returned true.
     */
    @Override
    public final Object key() throws UnexpectedException
    {   synchronized (cache) { return cache.keyCodec.decode(entry.key, 0); } 
    }

    @Override
    public final Object value() throws UnexpectedException
    {   synchronized (cache) { return cache.valueCodec.decode(entry.data, 0); } 
    }
    
    @Override
    public final boolean next() throws InterruptedException, FileException, WrapperException
    {   if (Thread.interrupted()) throw new InterruptedException();
        // Shared mode lets several iterators run at once; the finally block always releases the
        // lock.
        cache.accessLock.acquire(true);
        try { synchronized (cache) { for (;;)
        {   try
            {   cache.checkOpen();
    
                // Records queued by the visitor are returned before the file is read further.
                if (visitor != null && visitor.hasUnvisited())
                {   entry = visitor.nextUnvisited();
                    return true;
                }
                
                // At the end, finish() may queue more records; the loop then returns those before
                // reporting false.
                if (nextOffset >= cache.dataFile.maxSize())
                {   if (visitor != null)
                    {   visitor.finish();
                        if (visitor.hasUnvisited()) continue;
                    }
                    return false;
                }
                
                long thisOffset = nextOffset;
                
                // Out-parameter: readIndexed stores the record size in sz[0], which positionAfter
                // needs.
                int[] sz = new int[1]; 
                try
                {   try
                    {   Record r = cache.dataFile.readIndexed(sz, thisOffset);
                        // Advancing before any check means a record that is skipped or fails
                        // verification is never read again.
                        nextOffset = cache.dataFile.positionAfter(thisOffset, sz[0]);
                        if (visitor != null)
                        {   byte[] k = r.key;
                            int h = cache.entryFormat.hash(k);
                            
                            // Every record is visited, but one is returned only if the index
                            // points at it. Example: a record at 500 whose hash maps to 500 is
                            // returned, but not if the hash maps to 900.
                            long indexedOffset = cache.index.get(h);
                            visitor.visit(r, thisOffset, indexedOffset);
                            if (indexedOffset == thisOffset && r instanceof DataRecord)
                            {   entry = (DataRecord)r;
                                return true; 
                            }
                        }
                        else 
                        {   try
                            {   if (r instanceof DataRecord && 
                                    (cache.verifyEntry((DataRecord)r, thisOffset) || skipCheck))
                                {   entry = (DataRecord)r;
                                    return true; 
                                }      
                            }
                            catch (ProcessingException e)
                            {   cache.errorHandler.onRecoveryError(e);
                            }
                        }
                    }
                    catch (StorageException e)
                    {   cache.errorHandler.onStorageError(e);
                        nextOffset = cache.dataFile.positionAfter(thisOffset, sz[0]);
                    }
                    catch (MissingDataFileException e)
                    {   cache.errorHandler.onJournalError(e);
                        // The walk jumps to segmentStart of thisOffset plus one segment size
                        // instead of the next record.
                        nextOffset = cache.dataFile.segmentStart(
                            thisOffset + cache.dataFile.getSegmentSize());
                    }
                    catch (ProcessingException e)
                    {   cache.errorHandler.onRecoveryError(e);
                        nextOffset = cache.dataFile.segmentStart(
                            thisOffset + cache.dataFile.getSegmentSize());
                    }
                }
                catch (WrappedException e)
                {   cache.repair();
                }
            }
            catch (app.filecache.FileException e)
            {   nextOffset = cache.dataFile.segmentStart(
                    nextOffset + cache.dataFile.getSegmentSize());
            }
            catch (AbortException e) 
            {   cache.wait(15000L);
            }
        }}}
        finally { cache.accessLock.release(); }
    }

}
