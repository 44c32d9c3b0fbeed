/*
 * Breaks text wherever a character is not a Java identifier part or is an underscore, and
 * lowercases each kept character.
 */
package search.index;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * used for splitting identifiers
 * 
 */
final class IdentifierTokenizer extends CharTokenizer
{

    public IdentifierTokenizer(Reader source)
    {
        super(Version.LUCENE_31, source);
    }

    /** @see org.apache.lucene.analysis.CharTokenizer#isTokenChar(int) */
    @Override
    protected final boolean isTokenChar(int c)
    {
        // For example "My_File.v2" yields "my", "file" and "v2", since both the underscore and the
        // dot end a token.
        return Character.isJavaIdentifierPart(c) && c != '_';
    }

    /** @see org.apache.lucene.analysis.CharTokenizer#normalize(int) */
    @Override
    protected final int normalize(int c)
    {
        return Character.toLowerCase(c);
    }
}
