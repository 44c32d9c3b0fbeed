/*
 * Collects content descriptors for a versioned entry until as many have arrived as the entry has
 * version refs. It then submits itself to the shared TaskExecutor to choose and start a
 * transaction for the next version. Arrivals are sorted into flagged, plain and completed lists
 * under the object's monitor, and run reads the plain list to choose between a postings removal, a
 * GuardedTask link and a filter transaction. When no transaction is made, run calls onFinished
 * itself. Otherwise the object registers as the transaction's completion callback, and onEvent or
 * onStageEvent reach onFinished.
 */
package app.state;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity2.ContentRef;
import app.entity2.FileNode;
import app.entity2.RecycleBin;
import app.entity2.VersionedEntry;
import app.event.Listener;
import app.fault.FacadeBaseException;
import app.queue.Transaction;
import app.sharing.FilterTransaction;
import app.transaction3.RemovePostingsTransaction;
import errors.ElementException;
import pool.TaskExecutor;
import store.content.Content;

import java.util.ArrayList;
import java.util.Set;

public class BatchJob implements callbacks2.ContentListener, Listener, Runnable {

    ArrayList<Content> plainItems;
    VersionedEntry node;
    private ArrayList<Content> completedItems;
    private ArrayList<Content> flaggedItems;

    /**
     * Set once from node.getVersionRefs() in the constructor. Its size is the arrival total at
     * which checkComplete submits the job.
     */
    Set<ContentRef> expectedItems;

    public BatchJob(VersionedEntry node) {
        this.node = node;
        flaggedItems = new ArrayList<Content>();
        plainItems = new ArrayList<Content>();
        completedItems = new ArrayList<Content>();
        expectedItems = node.getVersionRefs();
    }

    @Override
    public final synchronized void onDescriptorWithFlag(Content content, boolean flag) {
        (flag ? flaggedItems : plainItems).add(content);
        checkComplete();
    }

    @Override
    public final synchronized void onDescriptor(Content content) {
        this.completedItems.add(content);
        checkComplete();
    }

    final synchronized void checkComplete() {
        // Every kind of arrival counts toward completion. With three refs, two flagged descriptors
        // plus one completed descriptor also make 3 and start the job.
        boolean complete = flaggedItems.size() + plainItems.size() + completedItems.size() == this.expectedItems.size();
        if (complete) {
            TaskExecutor.instance.submit((Runnable) this);
        }
    }

    protected void onFinished() {}

    @Override
    public final void onEvent(Transaction t) {
        onFinished();
    }

    @Override
    public final void onStageEvent(Transaction t, FacadeBaseException exception) {
        onFinished();
    }

    @Override
    public void run() {

        Transaction transaction = null;

        try {

            // Moves to the next version before the checks, so every later test and the new
            // transaction use that entry and not the one given to the constructor.
            this.node = (VersionedEntry) this.node.getNext();

            if (plainItems.size() > 0 || node.isReadOnly()) {

                // If every expected item arrived as plain, a deleted entry has its postings
                // removed from its staged recycle bin and any other entry gets a GuardedTask link.
                // A partial plain set only filters down to those items.
                if (plainItems.size() >= expectedItems.size()) {
                    if (node.isDeleted()) {
                        ElementKey link = node.asNode().getStagedLink();
                        RecycleBin stagedRoot = (RecycleBin) node.getMetaProvider().requestMetaSync(null,
                                                                                        new KeyPair(node.getUser(), link),
                                                                                        false);
                        transaction = new RemovePostingsTransaction(stagedRoot, node.asNode(), new ElementKey[]{node.getOwner()});
                    } else {
                        transaction = new GuardedTask(this, node.asNode(), new ElementKey[]{node.getOwner()});
                    }
                } else {
                    transaction = new FilterTransaction(node, plainItems);
                }
            }
        } catch (final ElementException e) {
            // no transaction; falls through to onFinished()
        } catch (final InterruptedException e) {
            // no transaction; falls through to onFinished()
        } catch (final Throwable e) {
            // Any other failure still releases the job through onFinished before it propagates.
            onFinished();
            throw e;
        }

        if (transaction != null) {
            transaction.setCompletionCallback(this);
            transaction.activate();
        } else {
            onFinished();
        }
    }
}
