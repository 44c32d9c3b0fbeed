/*
 * Owns one Lucene IndexWriter over a Directory and hands out read-only searchers on that same
 * directory. initialize must run first: it records the directory, loads the class-wide stop-word
 * list once, and opens the writer in append mode. Writer-using methods are synchronized on the
 * instance and open the writer lazily through getWriter, while createAnalyzer builds the per-field
 * analyzer each writer is configured with. Searchers see only what commit or closeWriter has
 * written, so callers add or delete, then commit, then open a new searcher.
 */
package search.index;

import app.access.ElementKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

public class IndexManager
{
    private static final Logger LOG = LoggerFactory
            .getLogger(IndexManager.class);

    /**
     * Shared by all instances; stays null until the first initialize, and createAnalyzer falls
     * back to an empty stop set while it is null.
     */
    @SuppressWarnings("all")
    private static Object[] stopWords = null;

    /**
     * Guards both the one-time load of stopWords and its reading in createAnalyzer.
     */
    private static Object stopWordsLock = new Object();

    protected IndexWriter writer;

    protected IndexScope scope;

    private Directory directory;

    /**
     * initialize enters and leaves this monitor once, so it returns only after any thread holding
     * it has let go.
     */
    public final Object writeLock = new Object();

    @SuppressWarnings("all")
	protected final void initialize(Directory d) throws IOException
    {
        // Must be set before getWriter runs below, since createWriter opens the writer on this
        // directory.
        this.directory = d;

        // Load stop words
        synchronized (stopWordsLock)
        {
            // Only the first initialize in the class loads the list; later instances reuse it.
            if (stopWords == null)
            {
                HashSet<Object> stopword = new HashSet<Object>();

                // stop words from StopAnalyzer
                stopword.addAll(Arrays.asList(StopAnalyzer.ENGLISH_STOP_WORDS_SET
                        .toArray(new Object[0])));

                // Extra stop words come from a classpath resource, one per line, lowercased; a
                // missing resource or read error is logged and the built-in English set is still
                // used.
                URL url = IndexManager.class.getResource("/stopwords.txt");

                if (url == null)
                {
                    LOG.error("Could not find resource: stopwords.txt");
                }
                else
                {
                    try
                    {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(url.openStream()));
                        try
                        {
                            String line;
                            while ((line = reader.readLine()) != null)
                            {
                                stopword.add(line.toLowerCase());
                            }
                        }
                        finally
                        {
                            reader.close();
                        }
                    }
                    catch (IOException e)
                    {
                        LOG.error("", e);
                    }
                }

                // convert to array
                stopWords = stopword.toArray(new Object[0]);
            }
        }

        // create writer now
        this.getWriter();

        // wait until no writer holds the lock
        synchronized(this.writeLock){
        }
    }

    @SneakyThrows
    public IndexWriter createWriter(boolean openNew)
    {
        try
        {
            // Each writer gets a freshly built analyzer, so stop words loaded by initialize are in
            // effect.
            IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_31,
                    createAnalyzer());

            // CREATE replaces any existing index with an empty one; CREATE_OR_APPEND keeps the
            // documents already there.
            conf.setOpenMode(openNew ? IndexWriterConfig.OpenMode.CREATE
                    : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            // Merges run in the calling thread instead of background threads.
            conf.setMergeScheduler(new SerialMergeScheduler());

            Runtime runtime = Runtime.getRuntime();
            // Estimated free heap in MB, halved, capped at 50 and floored at 8: with max 1024,
            // total 512 and free 100 MB it is 612/2 = 306, capped to 50; with max 64, total 60 and
            // free 10 MB it is 14/2 = 7, raised to 8.
            double ramBufferSizeMB = Math
                    .max(
                            Math
                                    .min(
                                            50L,
                                            ((runtime.maxMemory()
                                                    - runtime.totalMemory() + runtime
                                                    .freeMemory()) / 1024 / 1024) / 2),
                            8);
            String message = "Ram buffer size: " + ramBufferSizeMB;
            LOG.debug(message);
            conf.setRAMBufferSizeMB(ramBufferSizeMB);
            IndexWriter w = new IndexWriter(this.directory, conf);
            // An empty new index has no commit point yet; committing writes one so newSearcher can
            // open the directory.
            if (w.maxDoc() == 0)
            {
                // Ensure that an index is created
                w.commit();
            }

            return w;
        }
        catch (IOException e)
        {
            try
            {
                // Forcibly clears the directory's write lock so a later attempt can open a writer;
                // the original IOException is still rethrown, undeclared through SneakyThrows.
                IndexWriter.unlock(this.directory);
            }
            catch (Exception e1)
            {
                // ignore
            }
            throw e;
        }
    }

    /**
     * Closing first commits and releases the old writer; the replacement opens in CREATE mode, so
     * the index starts out empty.
     */
    protected final synchronized void reopenWriter() throws IOException
    {
        // discard all changes, release writer
        this.closeWriter();
        // re-open a new writer
        this.writer = this.createWriter(true);
    }

    public synchronized void closeWriter() throws IOException
    {
        if (this.writer != null)
        {
            try
            {
                // Merges segments before closing; close commits pending changes and releases the
                // write lock.
                this.writer.optimize();
                this.writer.close();
            }
            catch (IOException e)
            {
                try
                {
                    IndexWriter.unlock(this.directory);
                }
                catch (Exception e1)
                {
                    // ignore
                }
                throw e;
            }
            catch (AlreadyClosedException e)
            {
                // ignore
            }
            finally
            {
                // Cleared in every outcome so the next getWriter opens a new writer in append
                // mode.
                this.writer = null;
            }
        }
    }

    private synchronized IndexWriter getWriter()
    {
        // Synchronized like the other writer methods, so two threads cannot open two writers at
        // once.
        if (this.writer == null)
        {
            this.writer = this.createWriter(false);
        }

        return this.writer;
    }

    @SneakyThrows
    public final synchronized void commit()
    {
        // Does nothing before a writer exists; IOException and Error both clear the write lock and
        // are rethrown, while an already closed writer is ignored.
        if (this.writer != null)
        {
            try
            {
                this.writer.commit();
            }
            catch (IOException e)
            {
                try
                {
                    IndexWriter.unlock(this.directory);
                }
                catch (Exception e1)
                {
                    // ignore
                }
                throw e;
            }
            catch (Error e)
            {
                try
                {
                    IndexWriter.unlock(this.directory);
                }
                catch (Exception e1)
                {
                    // ignore
                }
                throw e;
            }
            catch (AlreadyClosedException e)
            {
                // ignore
            }
        }
    }

    @SneakyThrows
    public final synchronized int getNumDocs()
    {
        int docs = 0;
        try
        {
            // May open the writer as a side effect, and returns 0 if the writer is already closed.
            docs = this.getWriter().numDocs();
        }
        catch (AlreadyClosedException e)
        {
            // ignore
        }
        return docs;
    }

    @SneakyThrows
    public final synchronized void addDocument(final Document doc)
    {
        try
        {
            // The document reaches searchers only after commit; if the writer is already closed
            // the call returns without adding it.
            this.getWriter().addDocument(doc);
        }
        catch (AlreadyClosedException e)
        {
            // ignore
        }
    }

    public final synchronized void deleteDocument(ElementKey identityKey) throws IOException
    {
        String message = "Deleting " + identityKey.formatKey();
        LOG.debug(message);
        try
		{
		        // Removes the document whose untokenized id equals the key, plus any documents
		        // whose parentId term equals it; deletions also show only after commit.
		        this.getWriter().deleteDocuments(
		                new Term("id", identityKey.formatKey()));
		        this.getWriter().deleteDocuments(
		                new Term("parentId", identityKey.formatKey()));
		}
        catch (AlreadyClosedException e)
        {
            // ignore
        }
    }

    public static void doNothing()
    {

    }

    @SneakyThrows
    public final IndexSearcher newSearcher()
    {
        // Opens read-only on the latest commit in the directory; each call makes a new searcher
        // that the caller should release through closeSearcher.
        return new IndexSearcher(this.directory, true);
    }

    public static void closeSearcher(IndexSearcher searcher)
    {
        try
        {
            // Close failures are logged as warnings instead of thrown.
            searcher.close();
        }
        catch (IOException e)
        {
            LOG.warn("Could not properly close indexSearcher", e);
        }
    }

    public static Analyzer createAnalyzer()
    {
        // Builds a new analyzer on each call: fields not mapped below use StandardAnalyzer with
        // the stop words, matched ignoring case.
        CharArraySet set;
        // Set stop words by hand
        synchronized (stopWordsLock)
        {
            if (stopWords == null)
            {
                // Before any initialize, no stop words are removed.
                set = new CharArraySet(Version.LUCENE_31, 0, true);

            }
            else
            {
                @SuppressWarnings("all")
                List stops = Arrays.asList(stopWords);
                set = new CharArraySet(Version.LUCENE_31, stops, true);
            }
        }

        StandardAnalyzer standardAnalyzer = new StandardAnalyzer(
                Version.LUCENE_31, set);
        final PerFieldAnalyzerWrapper p = new PerFieldAnalyzerWrapper(
                standardAnalyzer);

        final IdentifierAnalyzer identifierAnalyzer = new IdentifierAnalyzer();

        // name and path split into lowercase identifier pieces, people, tags and skype stay whole
        // and lowercased, email keeps addresses intact, and id stays exactly as formatted so
        // deleteDocument's term matches.
        p.addAnalyzer("name", identifierAnalyzer);
        p.addAnalyzer("path", identifierAnalyzer);

        p.addAnalyzer("founder", new KeywordLowerCaseAnalyzer());
        p.addAnalyzer("owner", new KeywordLowerCaseAnalyzer());
        p.addAnalyzer("commentAuthors", new KeywordLowerCaseAnalyzer());
        p.addAnalyzer("tags", new KeywordLowerCaseAnalyzer());
        p.addAnalyzer("skype", new KeywordLowerCaseAnalyzer());
        p.addAnalyzer("email", new EmailAnalyzer());

        p.addAnalyzer("id", new KeywordAnalyzer());

        return p;
    }
}
