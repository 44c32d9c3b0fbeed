/*
 * Tokenizes with UAX29URLEmailTokenizer, which keeps e-mail addresses and URLs as single tokens;
 * IndexManager assigns it to the "email" field, with no lowercasing added.
 */
package search.index;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.UAX29URLEmailTokenizer;

/**
 * Used for tokenizing e-mail addresses.
 * 
 */
final class EmailAnalyzer extends Analyzer
{

    public final TokenStream tokenStream(final String fieldName,
            final Reader reader)
    {
        return new UAX29URLEmailTokenizer(reader);
    }
}
