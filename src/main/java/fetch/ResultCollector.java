/*
 * Asks a metadata provider for the children of a node chosen by a search strategy, then collects
 * the answers until one is the strategy's first match. Binary search is used when the node is
 * readable and its slots are sorted, otherwise a linear search. Every answer or error lowers
 * pendingCount and may yield another batch, which dispatch sends; waitForResult blocks on the same
 * monitor until a result exists or nothing is pending. Callbacks may re-enter on the requesting
 * thread, so nested batches are queued and drained in a loop.
 */
package fetch;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.FileNode;
import app.entity2.BaseEntry;
import errors.ElementException;
import errors.NoMatchFoundException;
import events2.ElementListener;
import app.meta.api.MetaProvider;
import tree.BinarySearch;
import tree.ByteTree;
import tree.ChildSource;
import tree.KeyFilter;
import tree.LinearChildSearch;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests the children chosen by a search strategy and waits for the first match.
 */
public class ResultCollector implements ElementListener
	{
	/**
	 * Set only in elementArrived, when the arriving element's key equals the strategy's first
	 * match.
	 */
	private BaseEntry result;
	
	final KeyFilter config;
	
	private final ChildSource strategy;

	private final MetaProvider callback;
	
	final private FileNode session;

	/**
	 * At most three errors are kept and reported when no match is found.
	 */
	private final ArrayList<ElementException> errors;

	/**
	 * Batches produced while a dispatch loop is running; the running loop sends them next.
	 */
	private Collection<ElementKey> pendingItems;
	private int counter = 0;
	private boolean draining = false;

	/**
	 * Requests sent but not yet answered; TimeoutErrorList also reads it.
	 */
	int pendingCount;
	
	@SuppressWarnings("unchecked")
	public ResultCollector(final MetaProvider callback, final FileNode caller, final KeyFilter config)
		{
		this.session = caller;
		this.config = config;
		this.callback = callback;
		this.errors = new ArrayList();
		
		final ByteTree keys = caller.getSlots();
		this.strategy = caller.isReadable() && keys.isSorted() ? new BinarySearch(keys, config) : new LinearChildSearch(keys, config);
		
		// this is not really a group
		assert !caller.isBusinessGroup();
		}

	public final void dispatchAll()
		{
		dispatch(this.strategy.beginPaging());
		}
	
	/**
	 * requestMetaWithCallback may call back into elementArrived or errorOccurred on this same
	 * thread. The lock is reentrant, so while draining, new batches are queued here instead of
	 * recursing.
	 */
	private synchronized void dispatch(Collection<ElementKey> initialStep)
		{
		// A nested call from a callback only queues its batch, since the outer loop picks up
		// pendingItems.
		if(this.draining)
			{
			// mutual invocation, store for later
			final Collection<ElementKey> more = initialStep;
			if(more != null)
				{
				if(this.pendingItems == null)
					{
					this.pendingItems = more;
					}
				else
					{
					// Earlier queued keys come first, then the new batch.
					final ArrayList<ElementKey> merged = new ArrayList<ElementKey>(more.size() + this.pendingItems.size());
					merged.addAll(this.pendingItems);
					merged.addAll(more);
					this.pendingItems = merged;
					}
				}
			return;
			}
		
		this.draining = true;
		try
			{
			while(initialStep != null)
				{
				// Counted before sending, so callbacks that arrive during the loop decrement a
				// count that already includes them.
				this.pendingCount += initialStep.size();
				
				for(final ElementKey child : initialStep)
					{
					// Caps total requests at one million, checked only when assertions are
					// enabled.
					assert this.counter++ < 1000000 : this.session.getName() + ", " + this.strategy;
					this.callback.requestMetaWithCallback(this.session, new KeyPair(this.session.getNodeKey(), child), this);
					}
				
				initialStep = this.pendingItems;
				this.pendingItems = null;
				}
			}
		finally
			{
			this.draining = false;
			}
		}
	
	public final synchronized BaseEntry waitForResult(long timeout) throws NoMatchFoundException, InterruptedException
		{
		final long startTime = System.currentTimeMillis();
		// A timeout of zero or less waits without limit; otherwise the remaining wait is
		// recomputed, e.g. timeout 5000 after 4800 ms waits 200 ms.
		while(this.pendingCount > 0 && this.result == null)
			{
			if(timeout > 0)
				{
				final long waitTime = timeout - (System.currentTimeMillis() - startTime);
				if(waitTime <= 0)
					{
					// On expiry the reported errors hold only a timeout message, not the collected
					// errors.
					throw new NoMatchFoundException(this.session, new TimeoutErrorList(this, timeout), this.config.key);
					}

				this.wait(waitTime);
				}
			else
				{
				this.wait();
				}
			}

		if(this.result != null)
			{
			return this.result;
			}
		
		if(this.errors.isEmpty())
			{
			final ChildSource strategy = this.strategy;
			}
		
		// Reached when every request is answered without a match.
		throw new NoMatchFoundException(this.session, this.errors, this.config.key);
		}
	
	@Override
	public final synchronized void elementArrived(final Element element)
		{
		// The element goes to the strategy first; dispatch returns at once if a loop is already
		// draining.
		this.pendingCount--;
		
		// Elements delivered here must be BaseEntry.
		final BaseEntry elem = (BaseEntry) element;
		this.dispatch(this.strategy.onEvent(elem));

		// The match is judged against the node's current slots on every arrival, and only the
		// arriving element can become the result.
		final ElementKey firstMatch = this.strategy.findFirst(this.session.getSlots());
		if(firstMatch != null)
			{
			if(firstMatch.equals(element.getKey()))
				{
				this.result = elem;
				}
			}
		
		// Wakes waitForResult to recheck the result and pendingCount.
		this.notifyAll();
		}
	
	@Override
	public final void elementUpdated(final Element element)
		{
		}

	@Override
	public final synchronized void errorOccurred(final ElementException ee)
		{
		this.pendingCount--;
		
		this.dispatch(this.strategy.onKey(ee));
		
		// Only the first three errors are kept; later ones still count down pendingCount.
		if(this.errors.size() < 3)
			{
			this.errors.add(ee);
			}
		
		this.notifyAll();
		}
	}
