/*
 * Runs free-text searches across a fixed set of indexes taken from one IndexCache. The constructor
 * starts an IndexLoader thread that opens the indexes and publishes them into searchers. search
 * parses the text at once, so syntax errors reach the caller as SearchException, and then
 * schedules a SearchTask to run 200 ms later. The tasks call collectHits, which queries each
 * published index and ranks the hits in a ResultCollector, and they keep retrying until loading
 * has finished. failureCount and assertionFailureCount are shared by those tasks to cap repeated
 * errors. close() aborts the opened indexes and evicts them from the cache.
 */
package search;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.Link;
import errors.SearchException;
import app.index.StampedIndex;
import search.index.IndexManager;
import search.index.IndexScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import sys.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public class SearchIndex {
	static final Logger log = LoggerFactory
			.getLogger(SearchIndex.class);

	private final boolean enabled;
	/**
	 * Default fields for terms that name no field; path and content have boosts but are not
	 * default fields.
	 */
	private static final String[] FIELD_NAMES = { "name", "owner",
			"description", "tags", "comments", "commentAuthors", "founder",
			"fullName", "extras" };
	private static final Map<String, Float> FIELD_BOOSTS = new HashMap<String, Float>();

	int failureCount;
	int assertionFailureCount;

	static {
		FIELD_BOOSTS.put("name", Float.valueOf((float) FieldWeight.NAME
				.getWeight()));
		FIELD_BOOSTS.put("owner", Float.valueOf((float) FieldWeight.OWNER
				.getWeight()));
		FIELD_BOOSTS.put("path", Float.valueOf((float) FieldWeight.PATH
				.getWeight()));
		FIELD_BOOSTS.put("description", Float
				.valueOf((float) FieldWeight.DESCRIPTION.getWeight()));
		FIELD_BOOSTS.put("tags", Float.valueOf((float) FieldWeight.TAGS
				.getWeight()));
		FIELD_BOOSTS.put("comments", Float.valueOf((float) FieldWeight.COMMENTS
				.getWeight()));
		FIELD_BOOSTS.put("commentAuthors", Float
				.valueOf((float) FieldWeight.COMMENT_AUTHORS.getWeight()));
		FIELD_BOOSTS.put("founder", Float.valueOf((float) FieldWeight.FOUNDER
				.getWeight()));
		// fullName uses the OWNER weight.
		FIELD_BOOSTS.put("fullName", Float.valueOf((float) FieldWeight.OWNER
				.getWeight()));
		FIELD_BOOSTS.put("extras", Float.valueOf((float) FieldWeight.EXTRAS
				.getWeight()));
		FIELD_BOOSTS.put("content", Float.valueOf((float) FieldWeight.CONTENT
				.getWeight()));
	}

	volatile boolean closed;

	final IndexCache cache;

	final ElementKey[] indexes;
	final IndexScope scope;

	/**
	 * Replaced as a whole by IndexLoader, so each loop over it works on one snapshot.
	 */
	volatile StampedIndex[] searchers;
	/**
	 * Filled by IndexLoader in the order of successful opens; the trailing slots stay null when
	 * some opens fail.
	 */
	final StampedIndex[] openedIndexes;

	public SearchIndex(IndexCache cache, ElementKey... indexes) {
		this.enabled = true;

		this.failureCount = 0;

		this.assertionFailureCount = 0;

		this.closed = false;
		this.cache = cache;

		this.indexes = indexes;
		this.scope = IndexScope.LOCAL;

		this.searchers = null;

		this.openedIndexes = new StampedIndex[indexes.length];

		// Loading is delayed by 1000 ms only while Time.millis() reads below 5000.
		int initialDelayMsec = Time.millis() >= 5000L ? 0 : 1000;

		new Thread(new IndexLoader(this, initialDelayMsec)).start();
	}

	public final void search(SearchCallback cb, String search)
			throws SearchException {
		Query query = parseQuery(search);
		long initialDelay = 200L;

		TaskExecutor.instance.submitAfter(initialDelay, new SearchTask(this,
				cb, query, search));
	}

	private static Query parseQuery(String search) throws SearchException {
		try {
			QueryParser queryParser = new FieldAwareQueryParser(
					Version.LUCENE_31, FIELD_NAMES,
					IndexManager.createAnalyzer(), FIELD_BOOSTS, search);

			// Bounds written as dates are converted by the parent parser at day resolution into
			// eight-digit yyyyMMdd strings, which the int range in FieldAwareQueryParser can
			// parse.
			queryParser.setDateResolution("uploadDate",
					DateTools.Resolution.DAY);
			queryParser.setDateResolution("modificationDate",
					DateTools.Resolution.DAY);
			queryParser.setDateResolution("firstPublishingDate",
					DateTools.Resolution.DAY);

			queryParser.setAllowLeadingWildcard(true);
			// Terms that analyze into several tokens without quotes do not become phrase queries.
			queryParser.setAutoGeneratePhraseQueries(false);

			queryParser.setEnablePositionIncrements(true);
			// Wildcard, prefix and similar expanded terms are lowercased before matching.
			queryParser.setLowercaseExpandedTerms(true);

			Query query = queryParser.parse(search);

			// the message is built but not handed to the logger
			String message = "Query: " + search + " was parsed as "
					+ query.toString();
			log.trace(message);

			return query;
		} catch (ParseException e) {
			throw new SearchException(e);
		} catch (IllegalArgumentException e) {
			throw new SearchException(e);
		} catch (BooleanQuery.TooManyClauses e) {
			throw new SearchException(e);
		} catch (TokenMgrError e) {
			throw new SearchException(e);
		}
	}

	/**
	 * Searches each published index in turn and records at most maxResults top hits per index. An
	 * index that throws IOException or AssertionError is skipped, so the result may be partial.
	 */
	ResultCollector collectHits(Query query) {
		ResultCollector hits = new ResultCollector(this.scope);

		// Null until IndexLoader publishes its first index; an empty collector is returned in that
		// case.
		if (this.searchers != null) {
			for (StampedIndex index : this.searchers) {
				try {
					index.refresh();

					int maxResults = this.scope.getMaxResults();

					// The search runs while holding the index's write lock, and the searcher is
					// always closed in finally.
					synchronized (index.writeLock) {
						StampedIndex.doNothing();
						IndexSearcher searcher = index.newSearcher();

						try {
							TopDocs searchHits = searcher.search(query, null,
									maxResults);

							int i = 0;
							// totalHits counts every match and can exceed the scoreDocs returned,
							// which is why the loop is also bounded by maxResults.
							while ((i < searchHits.totalHits)
									&& (i < maxResults)) {
								Document document = searcher
										.doc(searchHits.scoreDocs[i].doc);

								byte[] linkData = document
										.getBinaryValue("link");

								byte[] parentLinkData = document
										.getBinaryValue("parentLink");

								Link link = null;
								Link parentLink = null;

								// The link field is decoded differently depending on whether a
								// parentLink is stored.
								if (parentLinkData != null) {
									link = ElementMetadata
											.readLink(ByteBuffer.wrap(linkData));
									parentLink = Link.read(ByteBuffer
											.wrap(parentLinkData));
								} else {
									link = Link.read(ByteBuffer.wrap(linkData));
								}

								SearchHit searchHit = new SearchHit(link,
										parentLink);

								// The top hit gets weight 0, the next -1, and so on.
								hits.add(searchHit, -i);

								i++;
							}
						} finally {
							StampedIndex.closeSearcher(searcher);
						}
					}
				} catch (IOException e) {
					// the message is built but not handed to the logger
					String message = "Could not read index: (ioexception)"
							+ index.getWriter().formatKey();
					log.debug(message);
				} catch (AssertionError e) {
					// the message is built but not handed to the logger
					String message = "Could not read index (assertion): "
							+ index.getWriter().formatKey();
					log.debug(message);
				}
			}
		}

		return hits;
	}

	public final void close() {
		this.closed = true;
		// The indexes are aborted and then evicted, so a later getIndex for these keys builds new
		// ones.
		for (StampedIndex e : this.openedIndexes) {
			if (e != null) {
				e.abort();
			}
		}

		this.cache.evict(this.indexes);
	}
}
