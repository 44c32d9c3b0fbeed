/*
 * Splits names and paths into lowercase pieces with IdentifierTokenizer, ignoring the field name;
 * IndexManager uses one instance for both "name" and "path".
 */
package search.index;

import java.io.Reader;

import lombok.SneakyThrows;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Used for tokenizing names and paths.
 * 
 */
final class IdentifierAnalyzer extends Analyzer
{
    public final TokenStream tokenStream(String dummy, final Reader reader)
    {
        return new IdentifierTokenizer(reader);
    }

    /** @see org.apache.lucene.analysis.Analyzer#reusableTokenStream(java.lang.String, java.io.Reader) */
    @Override
    @SneakyThrows
    public final TokenStream reusableTokenStream(String dummy, Reader source)
    {
        // Reuses the tokenizer saved for the calling thread, pointing it at the new reader with
        // reset; reset may throw IOException, which SneakyThrows passes on undeclared.
        Tokenizer tokenizer = (Tokenizer) this.getPreviousTokenStream();
        if (tokenizer == null)
        {
            tokenizer = new IdentifierTokenizer(source);
            this.setPreviousTokenStream(tokenizer);
        }
        else
        {
            tokenizer.reset(source);
        }
        return tokenizer;
    }
    

}
