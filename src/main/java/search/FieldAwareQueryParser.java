/*
 * Parses search text into Lucene queries over several default fields and turns the size and date
 * fields into numeric range queries. A bare term on one of those fields is sent to getRangeQuery
 * with the same text as both bounds, so it becomes an exact-match range. getRangeQuery has the
 * parent build a text range and then rebuilds it as a long range for size or an int range for the
 * date fields. The query string is kept only for the warning logged when the parent returns some
 * other query type.
 */
package search;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Version;

final class FieldAwareQueryParser extends MultiFieldQueryParser {
	private final String query;

	FieldAwareQueryParser(Version version, String[] fields, Analyzer analyzer,
			Map boosts, String query) {
		super(version, fields, analyzer, boosts);

		this.query = query;
	}

	@Override
	protected final Query getFieldQuery(String field, String queryText,
			boolean quoted) throws ParseException {
		if ("size".equals(field)) {
			// A bare term such as size:100 becomes the inclusive range [100, 100].
			return getRangeQuery(field, queryText, queryText, true);
		}

		if (("uploadDate".equals(field))
				|| ("modificationDate".equals(field))
				|| ("firstPublishingDate".equals(field))) {
			return getRangeQuery(field, queryText, queryText, true);
		}

		return super.getFieldQuery(field, queryText, quoted);
	}

	@Override
	protected final Query getRangeQuery(String field, String part1,
			String part2, boolean inclusive) throws ParseException {
		try {
			// The cast fails when the parent returns another query type; that failure becomes the
			// ParseException thrown below.
			TermRangeQuery textQuery = (TermRangeQuery) super.getRangeQuery(
					field, part1, part2, inclusive);

			Query q = textQuery;
			// A non-numeric bound makes parseLong or parseInt throw NumberFormatException, which
			// is not caught here and reaches SearchIndex.parseQuery as an
			// IllegalArgumentException.
			if (field.equals("size"))
				q = NumericRangeQuery.newLongRange(field, Long
						.parseLong(textQuery.getLowerTerm()), Long
						.parseLong(textQuery.getUpperTerm()), textQuery
						.includesLower(), textQuery.includesUpper());
			else if ((field.equals("uploadDate"))
					|| (field.equals("modificationDate"))
					|| (field.equals("firstPublishingDate"))) {
				q = NumericRangeQuery.newIntRange(field, Integer
						.parseInt(textQuery.getLowerTerm()), Integer
						.parseInt(textQuery.getUpperTerm()), textQuery
						.includesLower(), textQuery.includesUpper());
			}
			return q;
		} catch (ClassCastException e) {
			SearchIndex.log.warn("Error parsing query (field: " + field
					+ "; part1 " + part1 + "; part2 " + part2 + "query:  "
					+ this.query + ")", e);

			throw ((ParseException) new ParseException().initCause(e));
		}
	}
}
