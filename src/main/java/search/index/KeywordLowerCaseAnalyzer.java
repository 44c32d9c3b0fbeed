/*
 * Keeps the whole field value as one token and lowercases it, so "Some Tag" is indexed as the
 * single term "some tag"; IndexManager applies it to founder, owner, commentAuthors, tags and
 * skype.
 */
package search.index;

import java.io.Reader;

import lombok.SneakyThrows;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

final class KeywordLowerCaseAnalyzer extends Analyzer
{

    /** @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String, java.io.Reader) */
    @Override
    public final TokenStream tokenStream(String dummy, Reader source)
    {
        // keyword analyzer
        KeywordAnalyzer k = new KeywordAnalyzer();
        // Builds a new keyword tokenizer and filter on every call, unlike reusableTokenStream.
        return new LowerCaseFilter(Version.LUCENE_31, k.tokenStream(dummy, source));
    }

    /** @see org.apache.lucene.analysis.Analyzer#reusableTokenStream(java.lang.String, java.io.Reader) */
    @Override
    @SneakyThrows
    public final TokenStream reusableTokenStream(String dummy, Reader source)
    {
        // The keyword tokenizer is cached per thread and reset to each new reader, while a fresh
        // LowerCaseFilter wraps it on every call.
        Tokenizer tokenizer = (Tokenizer) this.getPreviousTokenStream();
        if(tokenizer==null)
        {
            // TODO FIXME correct way to get a new tokenizer to pipeline
            KeywordAnalyzer keywordAnalyzer = new KeywordAnalyzer();
            tokenizer = (Tokenizer) keywordAnalyzer.tokenStream(dummy, source);
            this.setPreviousTokenStream(tokenizer);
        }
        else
        {
            tokenizer.reset(source);
        }
        return new LowerCaseFilter(Version.LUCENE_31, tokenizer);
    }
}
