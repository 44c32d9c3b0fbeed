/*
 * Turns repository entries into Lucene documents for the search index. buildDocument starts from
 * the generic document made by a scope-bound helper and then adds optional fields that depend on
 * the node: a scope name for secured elements, a founder for type 6, and file metadata plus cached
 * text for versioned entries. buildChildDocument makes a separate link document for a child and
 * points it at its parent through encoded link bytes and the parent owner's key. addComments
 * appends comment titles and authors to a document that has already been built; DocumentIndexer
 * calls it once a node's member results are in.
 */
package app.index;

import app.access.ElementMetadata;
import app.access.FilePath;
import app.access.Link;
import app.access.LoginName;
import app.access.TextRecord;

import app.domain.DomainApplication;

import app.entity2.BaseEntry;
import app.entity2.ContentRef;
import app.entity2.FileNode;
import app.entity2.SecureElement;
import app.entity2.VersionedEntry;

import errors.ElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import callbacks2.MemoryContent;

import media.extras.Extras;

import search.index.IndexScope;

import java.nio.ByteBuffer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public class DocumentBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentBuilder.class);

    /**
     * Made once per scope in the constructor; it builds the base document and joins word arrays
     * for the path and comment fields.
     */
    private search.index.DocumentBuilder helper;

    public DocumentBuilder(IndexScope scope) {
        helper = new search.index.DocumentBuilder(scope);
    }

    public final Document buildDocument(BaseEntry node) {
        Link link = node.createRef();
        // Stays null unless the node is public and its stamp can be read; the null is passed on to
        // the helper unchanged.
        Long stamp = null;

        String fullName = null;
        if (node.isPublic()) {
            try {
                stamp = node.getStamp();
            } catch (ElementException ex) {
                Throwable cause = ex;
                while (cause.getCause() != null && cause != cause.getCause())
                    cause = cause.getCause();
                // A failed stamp read is only logged, so the document is still built, with a null
                // stamp.
                LOG.error("Could not get publishing date for " + node.getName().getText(), ex);
            }
        }

        // The node type is narrowed to a byte for the helper; the later type checks use the
        // unnarrowed int value.
        Document document = helper.buildDocument(link, node.getName().getText(), (byte) node.getType(),
                                                 node.getLabel(), node.getAttributes(),
                                                 node.getCreatedTime(), node.getWeight(), stamp);
        // For secured elements, the scope's text becomes an analyzed fullName field that is not
        // stored; no field is added when the scope is null.
        if (node instanceof SecureElement) {
            SecureElement sNode = (SecureElement)node;
            TextRecord key = sNode.getScope();
            if (key != null) {
                fullName = key.getText();
            }
            search.index.DocumentBuilder hHelper = helper;

            if (fullName != null)
                document.add(new Field("fullName", fullName, Field.Store.NO, Field.Index.ANALYZED));
        }

        // Only entries of type 6 get a founder field, taken from the owner login name; skipping
        // term frequencies and positions makes it a simple match with no phrase or frequency
        // scoring.
        if (node.getType() == 6) {
            LoginName login = node.getOwnerLogin();
            if ((login != null)) {

                String name = login.getName();
                if (name != null) {
                    search.index.DocumentBuilder hHelper = helper;
                    Field field = new Field("founder", name, Field.Store.NO, Field.Index.ANALYZED);
                    field.setOmitTermFreqAndPositions(true);
                    document.add(field);
                }
            }
        }

        if (node instanceof VersionedEntry) {
            VersionedEntry dNode = (VersionedEntry)node;

            // An ElementException from any metadata getter skips all the metadata fields after it,
            // but the content section below still runs.
            try {
                search.index.DocumentBuilder hHelper = helper;
                boolean isProtected = node.hasLocks();
                LoginName ownerLogin = node.getOwnerLogin();
                String owner = ownerLogin != null ? ownerLogin.getName() : null;
                FilePath path = node.getSnapshot();
                Extras extras = node.getPayload();
                // The numeric size field is filled from this getTimestamp() value.
                long size = dNode.getTimestamp();

                // Stored as an untokenized "1" or "0", so an exact term query such as restricted:1
                // finds protected entries.
                Field field = new Field("restricted", isProtected?"1":"0", Field.Store.NO,
                                        Field.Index.NOT_ANALYZED);
                field.setOmitTermFreqAndPositions(true);
                document.add(field);

                // A NumericField holding a long so that range queries work; norms and frequencies
                // are dropped because the value is never scored.
                NumericField nField = new NumericField("size");
                nField.setLongValue(size);
                nField.setOmitNorms(true);
                nField.setOmitTermFreqAndPositions(true);
                document.add(nField);

                if (owner != null) {
                    Field oField = new Field("owner", owner, Field.Store.NO, Field.Index.ANALYZED);
                    oField.setOmitTermFreqAndPositions(true);

                    document.add(oField);
                }

                // The path segments are joined by the helper into one analyzed string; without
                // norms, deep paths score the same as short ones.
                if (path != null) document.add(new Field("path",
                             hHelper.joinWords(path.toStrings()), Field.Store.NO,
                             Field.Index.ANALYZED_NO_NORMS));

                if (extras != null) document.add(new Field("extras", extras.getSummary(),
                                                           Field.Store.NO, Field.Index.ANALYZED));

            } catch (ElementException ex) {
                LOG.error("Could not get metadata for file: "+node.getName().getText(), ex);
            }
            search.index.DocumentBuilder hHelper = helper;
            ContentRef cRef = dNode.getCurrentRef();
            // Text is indexed only when the content key is type C and the node type is 3; the
            // whole body is then read through the application cache's store.
            if (cRef.getContentKey().isTypeC() && dNode.getType() == 3) {

                MemoryContent in = (MemoryContent)DomainApplication.getCache().getStore().getOrCreate(cRef.getContent());

                // The buffer is sized from getSize() cast to int; only the count that readBytes
                // reports is decoded, using the platform default charset.
                byte[] bytes = new byte[(int)in.getSize()];
                int got = in.readBytes(cRef.getKey(),bytes,0L,0,bytes.length);
                String text = new String(bytes, 0, got);
                document.add(new Field("content", text,Field.Store.NO, Field.Index.ANALYZED));
            }
        }
        return document;
    }

    /**
     * The parent reference goes in two forms: the raw encoded link, and the parent owner's
     * formatted key for lookups.
     */
    public final Document buildChildDocument(ElementMetadata child, FileNode parent) {
        search.index.DocumentBuilder hHelper = helper;
        Document cDocument = search.index.DocumentBuilder.newLinkDocument(child,child.getName().getText());
        Link parentLink = parent.createRef();

        // The buffer is allocated at exactly encodedSize(), so array() holds only the encoded link
        // and can be stored as a binary field.
        ByteBuffer buf = ByteBuffer.allocate(parentLink.encodedSize());
        parentLink.write(buf);
        cDocument.add(new Field("parentLink", buf.array()));

        // Stored and not analyzed, so all children of a parent can be found with one exact term
        // query on this key.
        Field idField = new Field("parentId", parent.getOwner().formatKey(), Field.Store.YES,
                                  Field.Index.NOT_ANALYZED_NO_NORMS);
        idField.setOmitTermFreqAndPositions(true);
        cDocument.add(idField);
        return cDocument;
    }

    /**
     * Each string is wrapped in a one-element array so that the helper's joinWords can be reused;
     * authors drop frequencies and positions, while comments keep them for phrase search.
     */
    public final void addComments(Document document, String titles, String authors) {
        String[] commentStrings = new String[] { titles };
        String[] authorStrings = new String[] { authors };

        search.index.DocumentBuilder hHelper = helper;
        document.add(new Field("comments", hHelper.joinWords(commentStrings), Field.Store.NO,
                               Field.Index.ANALYZED));
        Field field = new Field("commentAuthors", hHelper.joinWords(authorStrings),
                                Field.Store.NO, Field.Index.ANALYZED);
        field.setOmitTermFreqAndPositions(true);

        document.add(field);
    }
}
