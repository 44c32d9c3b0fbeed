/*
 * Persistent queue of transactions awaiting upload. MetaExecutor fills it, sends its entries one
 * at a time, commits or releases them, and closes it on exit.
 */
package app.queue;

import app.access.ElementKey;
import java.util.Collection;

interface UploadQueue {

    Collection<Transaction> findPending(ElementKey leader) throws InterruptedException;

    void enqueue(Transaction transaction) throws InterruptedException;

    boolean hasNext();

    Transaction next();

    void release(Transaction next);

    void commit();

    void close();

    int size();

}
