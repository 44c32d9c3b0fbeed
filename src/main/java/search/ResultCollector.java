/*
 * Collects weighted hits from every searched index and returns them ranked, cut to the scope's
 * result limit.
 */
package search;

import search.index.IndexScope;

import java.util.Arrays;
import java.util.Comparator;

import counters.Histogram;

import visit.Visitor;

public final class ResultCollector implements Comparator, Visitor<SearchHit> {
	private final Histogram<SearchHit> hits = new Histogram<>();
	IndexScope scope;

	@Override
	public final int compare(Object paramT1, Object paramT2) {
		SearchHit hit2 = (SearchHit) paramT1;
		SearchHit hit1 = (SearchHit) paramT2;
		// The operands are swapped, so a higher count sorts first; ties fall back to comparing the
		// links.
		int cmp = this.hits.count(hit1) - this.hits.count(hit2);

		return cmp == 0 ? hit2.link.compareLinks(hit1.link) : cmp;
	}

	public ResultCollector(IndexScope scope) {
		this.scope = scope;
	}

	public final SearchHit[] toSortedArray() {
		SearchHit[] results = this.hits
				.fillArray(new SearchHit[this.hits.size()]);
		Arrays.sort(results, this);

		// A limit of zero or less means no cut.
		if ((this.scope.getMaxResults() > 0)
				&& (results.length > this.scope.getMaxResults())) {
			SearchHit[] shortenedResults = new SearchHit[this.scope
					.getMaxResults()];
			System.arraycopy(results, 0, shortenedResults, 0,
					shortenedResults.length);
			results = shortenedResults;
		}
		return results;
	}

	/**
	 * SearchIndex passes minus the hit's rank as the weight, so a hit ranked higher within its
	 * index gets a larger weight.
	 */
	public final boolean add(SearchHit t, int weight) {
		this.hits.add(t, weight, weight);
		return true;
	}
}
