/*
 * Holds a built document while its member results arrive: remaining counts down once per result,
 * and titles and authors collect labels and names separated by spaces.
 */
package app.index;

import filefilter.NamedFilterRecord;

import org.apache.lucene.document.Document;

final class PendingDocument {

    final DocumentIndexer owner;

    Document document;

    int remaining;

    StringBuilder titles;

    StringBuilder authors;

    public PendingDocument(DocumentIndexer owner, Document document, int remaining) {
        this.owner = owner;
        this.document = document;
        this.remaining = remaining;
        this.titles = new StringBuilder();
        this.authors = new StringBuilder();
    }

    /**
     * It is synchronized because one instance may receive results from several callers; the count
     * is not bounded below zero.
     */
    public final synchronized void addResult(NamedFilterRecord record) {
        remaining--;
        titles.append(record.getLabel()).append(" ");
        authors.append(record.getName()).append(" ");
    }
}
