/*
 * Journal store that, after every tenth added segment, passes its current maxSize() to the
 * IndexFile's save, so the index file is checkpointed periodically while the journal grows.
 */
package app.cache.persist;

import java.io.File;

import app.filecache.FilePool;
import app.filecache.RollingFileStore;
import app.filecache.TruncatedFileException;
import app.indexcache.IndexFile;
import app.solrira.FileException;

final class CheckpointingFile extends RollingFileStore
{   int                    flushCounter = 10;
    private final IndexFile store            ;
    final PersistentCache owner;
    
    CheckpointingFile(PersistentCache owner, File d, long max, FilePool fp,
        long indexedPos, IndexFile store) 
        throws FileException, TruncatedFileException
    {   super(d, max, fp, indexedPos); 
        this.owner = owner;
        this.store = store;
    }
    
    @Override
    public final void addSegment(long pos) throws FileException
    {   super.addSegment(pos);
        // Counts down from 10: calls one to nine only decrement, and the tenth reaches zero,
        // resets the counter to 10 and saves.
        if (--flushCounter == 0)
        {   flushCounter = 10;
            store.save(maxSize());
        }
    }
}
