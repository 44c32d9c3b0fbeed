/*
 * Opens three views of one file: the IndexFile, the journal (from openJournal) and a MetaStore. It
 * then replays the journal from the indexed position up to its total length through a
 * ProgressReporter, and reconciles the index with the journal's end. Checked exceptions from the
 * scan are rethrown as RuntimeException.
 */
package app.cache.persist;

import java.io.File;

import app.cache.meta.MetaStore;
import app.filecache.FilePool;
import app.filecache.MissingDataFileException;
import app.filecache.RollingFileStore;
import app.filecache.TruncatedFileException;
import app.indexcache.IndexFile;
import app.progress2.ProgressReporter;
import app.solrira.ErrorHandler;
import app.solrira.FileException;
import app.solrira.ListenerException;
import app.solrira.WrappedException;

import app.record.Hashing;

public final class PersistentCache<K,V>
{   public MetaStore      index            ;
    public RollingFileStore        journal            ;
    public IndexFile          store              ;

    public PersistentCache(ErrorHandler errorHandler, Hashing entryFormat, File file,
            long maxSize, FilePool filePool) throws FileException, WrappedException
    {   
        // Must be opened first, because openJournal reads store.stats.size.
        store     = new IndexFile(file); 
        journal   = openJournal(file, maxSize, filePool, store);
        index     = new MetaStore(file);
        
        // Read only after openJournal, because a truncated journal makes openJournal reset the
        // store, and the scan must start from that reset size.
        long indexedPos = store.stats.size;
        try { journal.scan(errorHandler, indexedPos, journal.totalLength(),
                new ProgressReporter(entryFormat, store));
        }
        catch (ListenerException e) { throw new RuntimeException(e); }
        catch (MissingDataFileException e) { throw new RuntimeException(e); }
        catch (app.filecache.FileException e) { throw new RuntimeException(e); }
        
        // Example: an index at 1000 with a journal end of 4096 saves 4096, while an index at 5000
        // with a journal end of 4096 throws "5000, 4096, maxSize".
        if (indexedPos != journal.maxSize())
            if (indexedPos < journal.maxSize())
                 store.save(journal.maxSize()); // Bring the index up-to-date
            else throw new RuntimeException(indexedPos + ", " + journal.maxSize() + ", " + maxSize);
    }

    /**
     * If the checkpointing journal reports truncation, the store is reset by file name and a plain
     * RollingFileStore is opened instead. That journal does not save every tenth segment, and a
     * second truncation becomes a RuntimeException.
     */
    private RollingFileStore openJournal(File f, long max, FilePool filePool, IndexFile store)
            throws FileException
    {   RollingFileStore j;
        try { j = new CheckpointingFile(this, f, max, filePool, store.stats.size, store); }
        catch (TruncatedFileException e)
        {
            try
            {   store.reset(f.getName());
                j = new RollingFileStore(f, max, filePool, store.stats.size);
            }
            catch (TruncatedFileException e1)
            {   throw new RuntimeException(e1);
            }
        }
        return j;
    }
}
