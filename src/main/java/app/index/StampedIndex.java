/*
 * Keeps a Lucene index for one key in step with a server-side update stamp, stored encrypted in a
 * file directory when a prefix is given and in memory otherwise. The constructor opens storage and
 * reads a stamp file whose stored version decides whether existing data is kept. refresh either
 * schedules a rebuild or asks the server for its latest stamp via StampChangeListener, possibly
 * continuing through startIncrementalUpdate and IncrementalChangeListener. Both paths end in
 * commit, which records the stamp, sets ready and wakes awaitReady waiters. The state field stops
 * a second rebuild, and an incremental update only starts from Idle.
 */
package app.index;

import app.AppContext;

import app.access.ElementKey;

import app.codec2.BufferFormatException;

import app.codec2.FileUtil;

import app.entity.SessionView;

import org.slf4j.Logger;

import org.slf4j.LoggerFactory;

import app.nodes.NodeLoader;

import app.transform.ReadCipherTransformer;

import app.transform.StoreCipherTransformer;

import net.jalriro.address.SharedProxyClient;

import pool.TaskExecutor;

import protocol.messages.MessageSender;

import search.index.IndexManager;

import search.index.IndexScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.transform.TransformedDirectory;

public class StampedIndex extends IndexManager {
    static final Logger LOG = LoggerFactory.getLogger(StampedIndex.class);
    /**
     * Shared by every instance and guarded by locking on the map itself; createWriter closes any
     * writer already registered for the same key before storing its own.
     */
    private static HashMap<ElementKey, IndexWriter> writers = new HashMap<ElementKey, IndexWriter>();

    /**
     * Last server update stamp the index reflects, or -1 when unknown; initIndex reads it from the
     * stamp file, commit writes it there, and StampChangeListener compares against it.
     */
    int version;

    /**
     * First int of the stamp file; the stored version is read only when this is 9.
     */
    private int formatVersion;
    /**
     * A null prefix selects an unencrypted RAMDirectory instead of files on disk.
     */
    private final String prefix;
    /**
     * Stays null for in-memory indexes, which is why every delete and write checks it first.
     */
    private File stampFile;
    final NodeLoader updater;
    /**
     * Set by commit and cleared by refresh before new work starts; awaitReady blocks until this or
     * failed is true.
     */
    private volatile boolean ready;
    /**
     * Set by abort only while the index is not ready; once set, refresh returns at once and commit
     * discards the version.
     */
    private volatile boolean failed;

    private final SessionView context;
    final ElementKey key;
    private final DocumentIndexer indexer;
    private final File rootDir;
    /**
     * Can move to a numbered sibling directory when the main one is locked or cannot be removed.
     */
    private File indexDir;
    /**
     * Changed only while holding this object's monitor; Rebuild makes a nested rebuild return, and
     * IncrementalUpdate makes update() rebuild instead.
     */
    IndexState state = IndexState.Idle;

    public StampedIndex(SessionView context, ElementKey key,
            IndexScope indexKind, AppContext appContext, String prefix)
            throws BufferFormatException {
        this.scope = indexKind;
        this.context = context;
        this.key = key;
        this.rootDir = appContext.getDataDirectory().getPath();
        this.prefix = prefix;
        this.stampFile = null;
        // Opening storage first makes version known before indexer and updater exist; any failure
        // in initIndex is rethrown unchecked from here.
        initIndex();
        ready = false;
        failed = false;
        indexer = new DocumentIndexer(this, indexKind);
        updater = new NodeLoader(context, indexer, key);

    }

    /**
     * Sets version to -1, then recovers numbered leftovers, reads the stamp and opens an encrypted
     * NoSyncFSDirectory when a prefix is set, otherwise an empty RAMDirectory. On a prefixed
     * index, lock conflicts move to the next numbered directory, and other I/O errors are retried
     * until the fifth one is thrown. Any Throwable leaves through sneakyThrow.
     */
    private void initIndex() {
        try {
            version = -1;
            if (prefix != null) {
                StoreCipherTransformer chiperTransformer = new StoreCipherTransformer(
                        key.formatKey(), prefix);
                ReadCipherTransformer decipherTransformer = new ReadCipherTransformer(
                        key.formatKey(), prefix);
                // The path is the session id followed by the key; numbered siblings append .1, .2
                // and so on.
                String tmpName = "" + context.getId().toString();
                tmpName += "/" + key.toString();
                indexDir = new File(rootDir, tmpName);
                // move leftover numbered directories back into the main index directory
                int i = 1;
                // With .1 and .2 present, .1 is renamed into the main directory, then .2 replaces
                // it, and the missing .3 ends the loop with i reset to 1, the value later reused
                // to number fallback directories.
                do {
                    File tmpDir = new File(rootDir, tmpName + "." + i++);
                    if (tmpDir.exists()) {
                        FileUtil.deleteMatching(indexDir, null);
                        if (!tmpDir.renameTo(indexDir))
                            FileUtil.deleteMatching(tmpDir, null);
                    } else
                        i = 1;
                } while (i > 1);

                // stamp file: format version followed by the last indexed update
                stampFile = new File(indexDir, "stamp");
                // A missing or unreadable stamp, or a format other than 9, leaves version at -1,
                // so the directory is passed to deleteMatching below before it is opened.
                if (stampFile.canRead()) {
                    try {
                        FileInputStream f = new FileInputStream(stampFile);
                        try {
                            ObjectInputStream i2 = new ObjectInputStream(f);
                            try {
                                formatVersion = i2.readInt();
                                if (formatVersion == 9) {
                                    version = i2.readInt();
                                }
                            } catch (IOException e) {
                                LOG.debug("Could not read the index stamp", e);
                            } finally {
                                i2.close();
                            }
                        } finally {
                            f.close();
                        }
                    } catch (IOException e) {
                        LOG.debug("Could not read the index stamp", e);
                    }
                }
                if (version == -1) {
                    FileUtil.deleteMatching(indexDir, null);
                }
                NoSyncFSDirectory dir;
                try {
                    indexDir = new File(rootDir, tmpName);
                    dir = new NoSyncFSDirectory(indexDir);
                } catch (FileNotFoundException e) {
                    FileUtil.deleteMatching(indexDir, null);
                    // Creating the directory object is tried once more after the cleanup; a second
                    // FileNotFoundException propagates to sneakyThrow.
                    dir = new NoSyncFSDirectory(indexDir);
                }
                // retryOnFail counts 4, 3, 2, 1 through four recoverable I/O failures; the check
                // at 0 throws on the fifth, while lock conflicts use no retry at all.
                int retryOnFail = 4;
                boolean opened = false;
                while (!opened) {
                    try {
                        try {
                            initialize(new TransformedDirectory(dir,
                                    chiperTransformer, decipherTransformer));
                            opened = true;
                        } catch (LockObtainFailedException lf) {
                            // locked by another writer: use the next numbered directory
                            indexDir = new File(rootDir, tmpName + "." + i++);
                            dir = new NoSyncFSDirectory(indexDir);
                        }
                    } catch (IOException e) {
                        if (retryOnFail-- == 0)
                            throw e;
                        try {
                            try {
                                closeWriter();
                            } catch (IOException ex) {
                                // If closing the writer fails, the directory lock is forced open
                                // so that deleting the tree or reopening can proceed.
                                IndexWriter.unlock(dir);
                            }
                            // A successful delete returns to the main path for a fresh start;
                            // otherwise a new numbered directory avoids the undeletable one.
                            if (FileUtil.deleteTree(indexDir)) {
                                indexDir = new File(rootDir, tmpName);
                            } else {
                                indexDir = new File(rootDir, tmpName + "." + i++);
                            }
                            stampFile = new File(indexDir, "stamp");
                        } catch (Exception ex) {
                            indexDir = new File(rootDir, tmpName + "." + i++);
                        }
                        dir = new NoSyncFSDirectory(indexDir);
                    }
                }
                return;
            }

            // Without a prefix, stampFile stays null and commit never stores a version, so refresh
            // always takes the rebuild path.
            initialize(new RAMDirectory());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final ElementKey getWriter() {
        return key;
    }

    public final boolean isIncrementalUpdate() {
        return state == IndexState.IncrementalUpdate;
    }

    /**
     * The previous writer is taken out under the map lock but closed outside it, and a failed
     * close is only logged before the new writer is created and registered.
     */
    @Override
    public final IndexWriter createWriter(boolean create) {
        IndexWriter previous;
        synchronized (writers) {
            previous = writers.remove(key);
        }
        if (previous != null) {
            try {
                previous.close();
            } catch (IOException e) {
                LOG.warn("Could not close the previous index writer for " + key, e);
            }
        }
        IndexWriter writer = super.createWriter(create);
        synchronized (writers) {
            writers.put(key, writer);
        }

        return writer;
    }

    /**
     * The key is unregistered only after super.closeWriter returns; if that throws, the map entry
     * stays.
     */
    @Override
    public final synchronized void closeWriter() throws IOException {
        super.closeWriter();
        synchronized (writers) {
            writers.remove(key);
        }
    }

    /**
     * During an incremental update this switches to a full rebuild. Otherwise it resets the
     * loader, closes the writer, waits for loading to finish and commits with -1, so an index that
     * is not ready records version -1.
     */
    public final void update() {
        if (state == IndexState.IncrementalUpdate) {
            this.rebuild();
            return;
        }
        this.resetWriter();
        try {
            updater.waitUntilIdle();
            commit(-1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The monitor is held throughout, and awaitReady's wait releases it so commit and abort can
     * get in. New work starts only when the index is ready or loading: a RebuildTask with no known
     * version, otherwise a stamp request if Idle. It returns once the index is ready or failed, or
     * the thread is interrupted.
     */
    public final void refresh() {
        synchronized (this) {
            if (failed)
                return;
            LOG.debug("Refreshing index " + key);
            if (ready || updater.isLoading()) {
                // Clearing ready makes awaitReady below block until a commit sets it again.
                ready = false;
                if (version < 0) {
                    TaskExecutor.instance.submitAfter(0L, new RebuildTask(this));
                } else {
                    synchronized (this) {
                        if (state == IndexState.Idle) {
                            state = IndexState.IncrementalUpdate;
                            MessageSender p = new MessageSender(
                                    SharedProxyClient.getInstance());
                            p.visitTimeSync(new StampChangeListener(this), this.key);
                        }
                    }
                }
            }
            try {
                awaitReady();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A second call while a rebuild runs returns at once. Otherwise it resets loader and writer,
     * waits for loading to stop, sets version to -1 and deletes the stamp. It then reopens the
     * writer, re-running initIndex after an IOException or AssertionError, wakes waiters and
     * refreshes the loader; state returns to Idle on every exit path.
     */
    final void rebuild() {
        synchronized (this) {
            if (state == IndexState.Rebuild) {
                return;
            }
            state = IndexState.Rebuild;
        }
        LOG.debug("Rebuilding index " + key);
        this.resetWriter();
        try {
            updater.waitUntilIdle();
            synchronized (this) {
                version = -1;
                if (stampFile != null)
                    stampFile.delete();
                try {
                    reopenWriter();
                } catch (IOException ex) {
                    FileUtil.deleteMatching(indexDir, null);
                    initIndex();
                } catch (AssertionError ex) {
                    FileUtil.deleteMatching(indexDir, null);
                    initIndex();
                }
                notifyAll();
            }
            updater.refresh();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Could not reset index", e);
            // ready is left untouched here, so refresh callers keep waiting until a later commit
            // or abort.
            this.resetWriter();

        } finally {
            synchronized (this) {
                state = IndexState.Idle;
            }
        }
    }

    /**
     * Goes on only if refresh put the index in IncrementalUpdate, so a rebuild started in between
     * takes precedence. The assert, when enabled, requires the loader to be busy.
     * IncrementalChangeListener then receives the changes since version.
     */
    final void startIncrementalUpdate() {
        synchronized (this) {
            if (state != IndexState.IncrementalUpdate) {
                return;
            }
            assert updater.isLoading();
        }
        LOG.debug("Updating index " + key + " from version " + version);
        MessageSender p = new MessageSender(SharedProxyClient.getInstance());
        p.visitErrorReport(new IncrementalChangeListener(this), key, version);
    }

    /**
     * An IOException from closing is swallowed, so callers continue regardless.
     */
    private void resetWriter() {
        updater.reset();

        try {
            closeWriter();
        } catch (IOException e) {
        }
    }

    /**
     * failed is set only for an index that never became ready; notifyAll then lets awaitReady
     * return.
     */
    public final synchronized void abort() {
        resetWriter();
        if (!ready)
            failed = true;
        notifyAll();
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    /**
     * Acts only while the index is not ready: it commits Lucene, closes the writer, stores
     * lastUpdate as version and stamp (or clears both after an abort), sets ready and wakes
     * waiters. On an IOException or Error both are dropped; during an incremental update a rebuild
     * is scheduled and ready stays false, otherwise ready is set. Unless a runtime exception
     * escapes, state then becomes Idle.
     */
    public final synchronized void commit(int lastUpdate) {
        if (!ready) {
            try {
                // With numRetry at 1, the first AssertionError logs "0 retries left" and loops;
                // the second finds 0, logs and rethrows into the Error handler below.
                int numRetry = 1;
                boolean commitSuccessfull = false;
                while (!commitSuccessfull) {
                    try {
                        commit();
                        commitSuccessfull = true;
                    } catch (AssertionError ex) {
                        if (numRetry-- == 0) {
                            LOG.debug("Error in lucene (on commit). "
                                    + key.formatKey() + ". Giving up.", ex);
                            throw ex;
                        } else {
                            LOG.debug("Error in lucene (on commit). "
                                    + key.formatKey() + "(" + numRetry
                                    + " retries left)", ex);
                        }
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Index " + key + " updated");
                }

                this.closeWriter();

                // An abort during loading leaves failed set, so this commit discards the version
                // instead of storing lastUpdate.
                if (this.failed) {
                    this.version = -1;
                    if (this.stampFile != null)
                        this.stampFile.delete();
                } else if (this.stampFile != null) {
                    this.version = lastUpdate;
                    try {
                        FileOutputStream f = new FileOutputStream(stampFile);
                        try {
                            ObjectOutputStream i = new ObjectOutputStream(f);
                            try {
                                // Format 9 then the stamp, the same order initIndex reads back.
                                i.writeInt(9);
                                i.writeInt(lastUpdate);
                            } finally {
                                i.close();
                            }
                        } catch (IOException e) {
                            LOG.debug("Could not write the index stamp", e);
                        } finally {
                            f.close();
                        }
                    } catch (IOException e) {
                        // Deleting the stamp here means the next initIndex starts with version -1.
                        LOG.debug("Could not write the index stamp", e);
                        if (this.stampFile != null)
                            this.stampFile.delete();
                    }
                }
                this.ready = true;
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.error("Could not commit index: " + key.formatKey(), e);
                } else {
                    LOG.error("Could not commit index: " + key.formatKey());
                }
                this.version = -1;
                if (this.stampFile != null)
                    this.stampFile.delete();
                // The rebuild runs as a separate task, and ready stays false so refresh callers
                // keep waiting for it.
                if (this.state == IndexState.IncrementalUpdate) {
                    LOG.warn("Trying to rebuild from scratch.("
                            + key.formatKey() + ")");
                    TaskExecutor.instance.schedule(0L, 10, new RebuildRetryTask(this));
                } else {
                    // Outside an incremental update ready is set despite the failure, which
                    // releases awaitReady callers.
                    this.ready = true;
                }
            } catch (Error e) {
                LOG.debug("Could not commit index.", e);
                this.version = -1;
                if (this.stampFile != null)
                    this.stampFile.delete();
                if (this.state == IndexState.IncrementalUpdate) {
                    LOG.warn("Trying to rebuild from scratch.("
                            + key.formatKey() + ")");
                    TaskExecutor.instance.schedule(0L, 10, new RebuildDelayedTask(this));
                } else {
                    this.ready = true;
                }
            }
            this.notifyAll();
        }
        // Also runs when the index was already ready, ending any incremental update that reached
        // commit.
        this.state = IndexState.Idle;
    }

    /**
     * The loop re-checks both flags because rebuild calls notifyAll before either is set; callers
     * need the monitor, which this synchronized method re-enters.
     */
    private synchronized void awaitReady() throws InterruptedException {
        while (!this.ready && !this.failed) {
            this.wait();
        }
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable propagates unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
