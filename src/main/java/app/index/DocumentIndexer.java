/*
 * Listens to node-loading events and writes the matching Lucene documents into a StampedIndex. A
 * node with no members is indexed at once. A node with members waits in the pending map, keyed by
 * its link, until one onNodeUpdated result has arrived per member; its comments are then appended
 * and it is indexed. onProgress flushes every pending document whatever its remaining count, then
 * commits. The pending map is a plain HashMap shared by these callbacks.
 */
package app.index;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.Link;

import app.entity2.BaseEntry;
import app.entity2.FileNode;

import errors.ElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.nodes.NodeEventListener;

import filefilter.NamedFilterRecord;

import search.index.IndexScope;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.LockObtainFailedException;

public class DocumentIndexer implements NodeEventListener, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentIndexer.class);

    private StampedIndex writer;

    private DocumentBuilder builder;

    /**
     * Holds documents that are still waiting for member results; entries leave it when their count
     * reaches zero or on onProgress.
     */
    private Map<Link,PendingDocument> pending;

    public DocumentIndexer(StampedIndex writer, IndexScope scope) {
        this.writer = writer;
        builder = new DocumentBuilder(scope);
        pending = new HashMap<>();
    }

    /**
     * Removes the key's document. The more specific Lucene exceptions are caught before
     * IOException, which they extend, so each failure gets its own log message and none is
     * rethrown.
     */
    @Override
    public final void onElementFound(ElementKey key) {
        try {
            writer.deleteDocument(key);
        } catch (CorruptIndexException ex) {
            LOG.error("Could not delete document from corrupt index", ex);
        } catch (LockObtainFailedException ex) {
            LOG.error("Could not obtain index lock to delete document", ex);
        } catch (IOException ex) {
            LOG.error("Could not delete document from index", ex);
        }
    }

    @Override
    public final void onNodeChanged(BaseEntry node) {
        Link link = node.createRef();
        Document document = builder.buildDocument(node);

        // For example, a node with 3 members gets a PendingDocument with remaining 3, and it is
        // indexed only after the third matching onNodeUpdated call.
        ElementKey[] children = node.getMembers();
        if (children != null && children.length > 0)
            pending.put(link,new PendingDocument(this,document,children.length));
        else
            indexDocument(link.getIdentityKey(),document);
    }

    @Override
    public final void onNodeUpdated(BaseEntry node, NamedFilterRecord result) {
        Link link = node.createRef();

        // Results for links that are not pending, or that have already been flushed, are dropped.
        PendingDocument pendingDoc = pending.get(link);
        if (pendingDoc != null) {
            pendingDoc.addResult(result);

            if (pendingDoc.remaining == 0) {
                Document document = pendingDoc.document;
                // Removed before indexing, so a late result for the same link finds nothing and
                // cannot add the document a second time.
                pending.remove(link);
                builder.addComments(document,pendingDoc.titles.toString(),
                                    pendingDoc.authors.toString());
                indexDocument(link.getIdentityKey(),document);
            }
        }
    }

    @Override
    public final void onChildAdded(ElementMetadata child, FileNode node) {
        Document document = builder.buildChildDocument(child,node);
        indexDocument(child.getKey(), document);
    }

    @Override
    public final void onLoadError(ElementException ex) {
        LOG.error("Could not index item", ex);
    }

    @Override
    public final void onProgress(int totalProcessed) {

        // Documents with results still missing are indexed with whatever comments they have so
        // far, so the commit below covers every node seen up to now.
        for (Map.Entry<Link,PendingDocument> entry : pending.entrySet()) {
            PendingDocument pendingDoc = entry.getValue();
            Document document = pendingDoc.document;
            builder.addComments(document,pendingDoc.titles.toString(),
                pendingDoc.authors.toString());
            indexDocument(entry.getKey().getIdentityKey(),document);
        }
        pending.clear();

        // The commit comes after the flush, so that flushed documents belong to this commit.
        writer.commit(totalProcessed);
    }

    /**
     * In incremental mode the old document is deleted first so the key does not end up with two
     * copies; on an IOException the error is logged and writer.update() is called, and the
     * document is not added.
     */
    private void indexDocument(ElementKey key, Document document) {

        try {
            if (writer.isIncrementalUpdate())
                writer.deleteDocument(key);
            writer.addDocument(document);
        } catch (IOException ex) {
            LOG.error("Corrupt index",ex);
            writer.update();
        }
    }
}
