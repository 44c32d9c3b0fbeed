/*
 * Turns a link, its name and its metadata into Lucene documents whose field names line up with the
 * per-field analyzers built in IndexManager.createAnalyzer. newLinkDocument gives the base
 * document with the serialized link and the searchable name, and buildDocument starts from it and
 * adds id, type, description, tag and day-resolution date fields. The IndexScope given to the
 * constructor only decides whether id and type are stored; name, description, tags and dates are
 * indexed without being stored.
 */
package search.index;

import app.access.Link;
import app.access.NamedEntity;

import java.nio.ByteBuffer;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

/**
 * Build documents for Lucene.
 * 
 */
public final class DocumentBuilder
{
    /**
     * Fixed at construction: GLOBAL stores the id and type values, LOCAL keeps them index-only.
     */
    private IndexScope indexScope;

    public DocumentBuilder(IndexScope indexScope2)
    {
        this.indexScope = indexScope2;
    }

    public static Document newLinkDocument(final Link link, final String name)
    {
        Document doc = new Document();

        // The buffer is sized by the link's own encodedSize, and its backing array becomes a
        // binary field that is stored but not indexed, so a search hit can hand the link back.
        ByteBuffer buffer = ByteBuffer.allocate(link.encodedSize());
        link.write(buffer);
        Field linkField = new Field("link", buffer.array());
        linkField.setOmitTermFreqAndPositions(true);
        doc.add(linkField);

        // indexed, but not stored
        doc.add(new Field("name", name, Field.Store.NO, Field.Index.ANALYZED));

        return doc;
    }
    
    public final Document buildDocument(final Link link, final String name,
    		final byte type, final String description, final NamedEntity[] tags,
    		final long creationTime, final long modificationTime, final Long firstPublishedTime)
    {
        // Starting from the base document means every built document carries both the link bytes
        // and the name.
        Document doc = newLinkDocument(link, name);

        // stored depending on the scope
        Field idField = new Field("id", link.getIdentityKey().formatKey(),
                this.indexScope.getStored() ? Field.Store.YES : Field.Store.NO,
                Field.Index.NOT_ANALYZED_NO_NORMS);

        // The id is one untokenized term of formatKey(), which is what IndexManager.deleteDocument
        // matches with an exact Term on "id".
        idField.setOmitTermFreqAndPositions(true);
        doc.add(idField);

        // stored in global scope
        NumericField typeField = new NumericField("type", this.indexScope
                .getStored() ? Field.Store.YES : Field.Store.NO, true);
        
        // The byte type widens to int and is indexed as a trie-encoded number, so range and exact
        // queries on type work numerically.
        typeField.setIntValue(type);
        typeField.setOmitNorms(true);
        typeField.setOmitTermFreqAndPositions(true);
        doc.add(typeField);
        

        // Indexed fields
        if (description != null)
        {
            doc.add(new Field("description", description, Field.Store.NO,
                    Field.Index.ANALYZED));
        }
        if (tags != null)
        {
            for (NamedEntity t : tags)
            {
                doc.add(new Field("tags", t.getName(), Field.Store.NO,
                        Field.Index.ANALYZED));
            }
        }
        
        // upload (creation time)
        NumericField uploadDate = new NumericField("uploadDate");
        // DateTools at DAY resolution gives an eight-digit yyyyMMdd string, parsed to an int so
        // later days compare as larger numbers; the time of day is dropped.
        uploadDate.setIntValue(Integer.parseInt(DateTools.timeToString(
                creationTime, DateTools.Resolution.DAY)));
        uploadDate.setOmitNorms(true);
        uploadDate.setOmitTermFreqAndPositions(true);
        doc.add(uploadDate);
        
        // modification time
        NumericField modificationDate = new NumericField("modificationDate");
        modificationDate.setIntValue(Integer.parseInt(DateTools.timeToString(
                modificationTime, DateTools.Resolution.DAY)));
        modificationDate.setOmitNorms(true);
        modificationDate.setOmitTermFreqAndPositions(true);
        doc.add(modificationDate);
        
        // first published
        if(firstPublishedTime!=null){
        	// Only added when a first publication time is given, so documents without one simply
        	// lack the firstPublishingDate field.
        	NumericField firstPublishedDate = new NumericField("firstPublishingDate");
        	firstPublishedDate.setIntValue(Integer.parseInt(DateTools.timeToString(
        			firstPublishedTime.longValue(), DateTools.Resolution.DAY)));
        	firstPublishedDate.setOmitNorms(true);
        	firstPublishedDate.setOmitTermFreqAndPositions(true);
        	doc.add(firstPublishedDate);
        }
        
        return doc;
    }

    /**
     * @param terms
     * @return words separated by spaces
     */
    public static String joinWords(String[] terms)
    {
        // A null array gives an empty string; otherwise every term, the last included, is followed
        // by one space, so {"a","b"} yields "a b ".
        String joinedString = "";
        if (terms != null)
        {
            StringBuilder buffer = new StringBuilder();
            for (String term : terms)
            {
                buffer.append(term).append(' ');
            }
            joinedString = buffer.toString();
        }
        return joinedString;
    }
}
