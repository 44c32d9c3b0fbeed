package store.cache;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity.SessionContext;
import app.locks.LockEntry;
import app.meta.api.MetaProvider;
import app.meta.impl.MetaManager;
import app.queue.MetaExecutor;
import app.queue.Transaction;
import app.stamp.StampCallback;

import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementLockedException;
import errors.ElementNotInCacheException;

import app.fault.FacadeBaseException;

import messaging.delivery.Delivery;
import messaging.delivery.StateListener;

import sync.FailedElement;
import sync.StaleVersionException;
import sync.VersionedElement;

import java.util.ArrayList;
import java.util.Set;

/**
 * Cache entry for one key, shared by the transactions that own it.
 */
public class CacheEntry {
   //Immutable.
   private final KeyPair key;

   private boolean evicted;
   /**
    * Number of loads in flight. startLoad raises it, and SuccessTask or FailureTask lowers it on
    * the executor. tryEvict refuses while it is above zero.
    */
   int pinCount;
   /**
    * Starts at -1 and is multiplied by a fixed factor at each step: owner added 17, load started
    * 2, arrival 7, error 11, owner removed 13, last owner gone 3. Example: creation with one owner
    * gives -17. Long arithmetic wraps silently.
    */
   long state;
   private boolean finished;

   private VersionedElement result;
   private ElementException failure;
   private VersionedElement pending;
   private final ArrayList<Transaction> owners;

   /**
    * Creates initial entry with single owner.
    */
   protected CacheEntry(Transaction owner, KeyPair key) {
      assert key != null;
      this.key = key;
      this.state = -1;
      this.owners = new ArrayList<Transaction>();

      addOwner(owner);
      finished = false;
   }

   public final KeyPair getKey() {
      return key;
   }

   public final boolean tryEvict(boolean expire) {
      // Once expired, the entry stays evicted. Otherwise it may go only when no load is pinned.
      evicted |= expire;
      return !evicted && pinCount == 0;
   }

   /**
    * Registers the given owner.
    */
   protected final void addOwner(Transaction owner) {
      // Duplicate owners are ignored and leave the state unchanged.
      if (!owners.contains(owner)) {
         state *= 17;
         owners.add(owner);
      }
   }

   /**
    * Populates the entry with the value from the given loader, unless it is already set.
    */
   public final void loadFrom(MetaManager meta) {
      // Only an unset entry reads from the loader; a value or failure already present is kept.
      if (isUnset()) {
         try {
            setResult(meta.getMeta(key));

         } catch (ElementNotInCacheException e) {
            //Ignored, entry stays unset.

         } catch (ElementDeletedException e) {
            //Ignored, entry stays unset.
         }
      }
   }

   /**
    * @return Cached value, or throws the stored failure.
    */
   public final Element getResult() throws ElementException {
      Element meta;

      // Must not be called on an unset entry. A stored failure is thrown as its copy, not the
      // stored instance.
      if (result == null) {
         throw failure.copy();

      } else if (result instanceof FailedElement) {
         // A failed version, such as a deletion marked as pending, is thrown as the exception of
         // its tail.
         throw ((FailedElement) result).getError();

      } else {
         meta = (Element) result;
      }
      return meta;
   }

   public final boolean isUnset() {
      return result == null && failure == null;
   }

   @Override
   public int hashCode() {
      return key.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      // Entries are equal when their keys are equal, matching hashCode.
      return key.equals(((CacheEntry)obj).key);
   }

   /**
    * Returns entry value, fetching it from the cache if unset.
    *
    * @return value of the entry.
    */
   public final Element fetchResult(ElementCache cache) throws ElementException {
      if (isUnset()) {
         setResult(cache.getMeta(key));
      }

      return getResult();
   }

   public final Element awaitResult(Delivery filter, MetaProvider provider) throws ElementException {
      // Requires a pending value set by prepareUpdate or prepareWrite. A delivery failure is
      // ignored, and the provider decrypts instead.
      Element element = (Element) pending;
      if (!element.isReadable()) {
         if (filter != null) {
            try {
               filter.deliver(element);

            } catch (ConnectionError ce) {
               //Ignored, decrypted below instead.
            }
         }

         if (!element.isReadable()) {
            element.decryptIn(provider);
         }
      }

      assert element.isComplete();
      return element;
   }

   /**
    * Starts loading the value if unset, else notifies the listener at once.
    *
    * @param filter Optional receiver of element data.
    * @param listener Notified once the entry holds a value or a failure.
    */
   public final synchronized void startLoad(ElementCache cache, Delivery filter, StateListener listener) {

      if (isUnset()) {
         // The pin makes tryEvict refuse the entry until SuccessTask or FailureTask releases it.
         state *= 2;
         pinCount++;

         // The load runs in the session and scheduler of the first owner.
         Transaction owner = owners.get(0);
         SessionContext session = owner.getSession();
         final MetaExecutor meta = session.getMetaExecutor();
         StampCallback callback = new ScheduleCallback(this, meta, cache, filter, listener);

         session.getStampStore().fetchIfCached(key, callback);

      } else {
         // An entry that already holds a value or failure calls the listener at once, on this
         // thread.
         listener.onEntry(this);
      }
   }

   /**
    * Sets the cached value to a new successful reply, unless it was loaded already.
    */
   final synchronized void setResult(Element result) {
      // The first value or failure wins, and later ones are dropped.
      if (isUnset()) {
         assert MetaExecutor.isExecutorThread();
         assert result.hasKeyId().equals(key) : result.hasKeyId() + ", " + key;
         // A branch of the reply is stored, not the reply itself. The assertion expects its root
         // to be a different instance.
         this.result = result.branch();
         //Branched root has different instance.
         assert this.result.findRoot() != this.result;
      }
   }

   /**
    * Sets the cached value to the given failure, unless it was determined already.
    */
   final synchronized void setFailure(ElementException failure) {
      if (isUnset()) {
         assert MetaExecutor.isExecutorThread();
         this.failure = failure;
      }
   }

   /**
    * Removes the given owner.<br>
    * If cause and retry are given and the element is included in the retry set, all other owners
    * are told to retry.
    *
    * @param cause optional error to let all others retry after.
    *
    * @return  True if the entry has no owners left.
    */
   public final boolean removeOwner(Transaction owner, FacadeBaseException cause, Set<ElementKey> retry) {
      assert MetaExecutor.isExecutorThread();

      if (owners.remove(owner)) {
         state *= 13;

         if (owners.isEmpty()) {
            // With no owners left, the chain after the value is cut and the entry is marked
            // finished, so late load tasks skip it.
            if (result != null) {
               result.clearNext();
            }

            state *= 3;
            finished = true;

         } else if (cause != null && retry != null && retry.contains(key.getElement())) {
            for (Transaction other : owners) {
               other.retryOn(cause, key);
            }
         }
      }
      return owners.isEmpty();
   }

   public final boolean isFinished() {
      return finished;
   }

   /**
    * Assume a transaction is replacing the value, acquire exclusive lock.
    */
   public final LockEntry prepareUpdate(Element pending)
            throws ElementLockedException, StaleVersionException {

      assert result != null;
      assert failure == null;
      assert this.pending == null;

      // The lock is taken before pending is set, so a lock or stale-version failure leaves the
      // entry unchanged.
      LockEntry lock = pending.acquireLock(result);
      this.pending = pending;

      return lock;
   }

   /**
    * Assume a transaction is writing a new value, acquire exclusive lock.
    */
   public final void prepareWrite(Element pending)
            throws ElementLockedException, StaleVersionException {

      assert result == null : pending + ", " + this;
      assert failure == null : pending + ", " + failure;
      assert this.pending == null;

      // Result is null here, so the lock is taken against no prior version.
      pending.acquireLock(result);
      this.pending = pending;
   }

   /**
    * Marks the pending value as deleted.
    */
   public final void markPendingFailure() {
      assert pending == null;
      pending = new FailedElement(new ElementDeletedException(key));
   }

   /**
    * Replaces the value with a fork of the given version.
    */
   public final void replaceValue(VersionedElement replacement) {
      assert MetaExecutor.isExecutorThread();
      assert replacement instanceof VersionedElement : replacement;

      // Requires a value. The fork is chained after it and becomes the new value.
      VersionedElement fork = result.fork(replacement);
      result.insertAfter(fork);
      result = fork;
   }

   /**
    * Commits the pending value.
    */
   public final void commitPending(Transaction owner) {
      assert owners.contains(owner);

      // With an existing value, pending is chained after it under the same root. With none,
      // pending is isolated. Any stored failure is cleared.
      VersionedElement previous = result == null ? null : result.findRoot();
      if (result != null) {
         result.insertAfter(pending);

      } else if (pending != null) {
         //Only new pending was set.
         pending.isolate();
      }

      assert result == null || result.findRoot() != result;
      assert result == null || pending == null || pending.findRoot() != pending;

      result = pending;
      assert previous == null || result == null || result.findRoot() == previous;

      pending = null;
      failure = null;
   }

   /**
    * Clears the pending value.
    */
   public final void clearPending() {
      pending = null;
   }

   @Override
   public String toString() {
      return new StringBuilder("Key: ").append(key).append(", state: ").append(state).append(", ")
            .append(result).append("\t").append(failure).append("\t")
            .append(owners == null ? 0 : owners.size()).toString();
   }
}
