/*
 * Resolves a folder in two phases before telling listeners it is ready. The folder record is
 * requested first; its group records then feed pending, and each group's members are fetched and
 * removed through the ClearanceManager. Only when pending empties does checkComplete start the
 * second phase, which fetches member records into unresolved and hands each to the manager,
 * tracked in granted until complete. A run is complete once unresolved and granted are both empty,
 * and a newer or dirty folder version clears the flags and starts over through replaceCurrent.
 */
package app.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementException;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.ClearanceList;
import app.meta.api.MetaProvider;
import pool.TaskExecutor;
import sharing.NodeCallback;
import sys.ArrayUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Requests a folder's group and member records and notifies listeners
 * once all of them have been resolved. */
@Deprecated
public class FolderActivator implements NodeCallback 
{
   /**
    * The folder version being resolved; only replaceCurrent swaps it.
    */
   volatile FolderElement current;
   /**
    * Member records of the second phase still outstanding; ROOT_KEY keeps it non-empty until the
    * member requests are registered.
    */
   Set<ElementKey> unresolved = new HashSet<ElementKey>();
   /**
    * Owners handed to updateFolderClearance, kept until complete.
    */
   private Set<ElementKey> granted = new HashSet<ElementKey>();
   /**
    * Group and member-removal records of the first phase still outstanding; ROOT_KEY keeps it
    * non-empty until the folder record's groups are registered.
    */
   Set<ElementKey> pending = new HashSet<ElementKey>();

   private boolean started;
   /**
    * requested marks the start of the second phase and complete marks its end; isUpToDate reads
    * both without the lock.
    */
   private volatile boolean complete;
   private volatile boolean requested;
   /**
    * Folder group record set by FolderRecordCallback; it stays null when that record fails, which
    * lets checkComplete finish without member requests.
    */
   volatile GroupElement folder;
   private ClearanceListener[] listeners;
   
   /**
    * Forces a restart on the next version check even for an equal version; cleared when the folder
    * record arrives.
    */
   volatile boolean dirty;

   // --------------------------------------------------------------------
   public final void subscribe(FolderElement folder, ClearanceListener listener) 
   {synchronized (this) {
     // When the folder is already resolved, the listener is told at once with false; otherwise it
     // is appended and told later by notifyListeners. Only the first call of a run starts the
     // requests, and later calls just add listeners.
     if (!isUpToDate(folder)) {
       if (listener != null) {
         if (listeners == null) listeners = new ClearanceListener[] { listener };
         else
           listeners = ArrayUtils.appendElement(listeners, listener,
               new ClearanceListener[listeners.length + 1]);
       }
       if (!started) {
         assert !complete && !requested;
         started = true;
         // ROOT_KEY in both sets stops checkComplete from moving on or finishing before the folder
         // record's answer has added the real keys.
         unresolved.add(ElementKey.ROOT_KEY);
         pending.add(ElementKey.ROOT_KEY);
         requestFolder();
         checkComplete();
       }
       listener = null;
     }
     if (listener != null) listener.onUpdate(current, false);
   }}

   /**
    * The fast path reads volatile fields without the lock. Otherwise a newer or dirty version is
    * swapped in through replaceCurrent, whose restart leaves complete false, so the result stays
    * false until the new run ends.
    */
   public final boolean isUpToDate(FolderElement current) 
   {boolean result;
    if (this.current.getVersion() == current.getVersion() && !dirty) {
      result = requested && complete;
    } else {
      synchronized (this) {
       if (current.getVersion() > this.current.getVersion() || dirty)
        replaceCurrent(current); 
       result = complete;}}
     return result;}


  // ---------------------------------------------------------------------
  // Operations
  // ---------------------------------------------------------------------
  final void requestGroups(MetaProvider mp, Collection<ElementKey> keys, GroupElement folder) 
   {synchronized (this) {
   if (keys != null) 
     {synchronized (this) 
       {for (ElementKey key : keys) pending.add(key);
        // Removed only after the group keys are added, so pending never empties between the two
        // steps.
        pending.remove(ElementKey.ROOT_KEY);}
       for (ElementKey k : keys)
       mp.requestMetaWithCallback(folder, new KeyPair(
            this.current.getOwner(), k), new GroupRecordCallback(this));}}}

  private synchronized void requestFolder() 
   {if (requested) return;
    MetaProvider provider = current.getMetaProvider();
    provider.requestMetaWithCallback(null, new KeyPair(current.getUser(),
      current.hasCryptoKey()), new FolderRecordCallback(this));}

  synchronized void onAddFailed(ElementException e)
     {assert (e.getCacheKey() != null);
      // A failed member record counts as resolved.
      unresolved.remove(e.getCacheKey());
      checkComplete();}

  /**
   * The owner is added before updateFolderClearance, so a complete arriving during that call still finds it.
   */
  synchronized void onMemberAdded(ClearanceList e) 
   {granted.add(e.getOwner());
    e.getSession().getClearanceManager().updateFolderClearance(e, this);
    unresolved.remove(e.getOwner());
    checkComplete();}

  synchronized void onMemberRemoved(KeyedChild e)
   {e.getSession().getClearanceManager().applyRemoval(e);
    pending.remove(e.getOwner());
    checkComplete();}

  synchronized void onRemoveFailed(ElementException e)
   {assert e.getCacheKey() != null;
    pending.remove(e.getCacheKey());
    checkComplete();}

   final synchronized void onFailure(ElementException e)
    {assert (e.getCacheKey() != null);
     pending.remove(e.getCacheKey());
     checkComplete();}

  /** Requests member records once all group records are in, and notifies
   * listeners once all member records are resolved. */
  final void checkComplete() 
   {synchronized (this) 
     {if (!requested && pending.isEmpty()) 
       {requested = true;
        MetaProvider mp = current.getMetaProvider();
        GroupElement folder = this.folder;
        // Without a folder record there are no members; dropping ROOT_KEY and recursing reaches
        // the second branch, which completes at once if granted is also empty.
        if (folder == null)
          {unresolved.remove(ElementKey.ROOT_KEY);
           checkComplete();
           return;}
        Collection<ElementKey> keys = folder.getSlots().childListByKeys(
            (byte) 73);
        if (keys != null) 
          {synchronized (this) 
            {for (ElementKey k : keys) unresolved.add(k);
             unresolved.remove(ElementKey.ROOT_KEY);}
            for (ElementKey k : keys)
             mp.requestMetaWithCallback(folder, new KeyPair(current
                .getOwner(), k), new MemberAddCallback(this));}} 
      else
       if (requested && !complete) 
         {if (!(unresolved.isEmpty() && granted.isEmpty())) return;
          complete = true;
          // Clearing started lets the next subscribe with an unresolved version begin a new run.
          started = false;
          notifyListeners();}}}

  /**
   * Wakes threads waiting on this monitor and hands the listener array and the current version to
   * the task executor, so listeners run off this lock.
   */
  private synchronized void notifyListeners() 
   {notifyAll();
    if (listeners != null) 
      {final ClearanceListener[] array = listeners;
       final FolderElement version = current;
       TaskExecutor.instance.schedule(0,500,new ListenerNotifier(this,
           array, version)); }}

  /**
   * Without dirty, only a strictly newer version passes. If no run has started, the call returns
   * without swapping the folder. Otherwise the flags are cleared and subscribe starts a fresh run;
   * a dirty call re-entering here from isUpToDate then stops at the second check because every
   * flag is false.
   */
  private synchronized void replaceCurrent(FolderElement current) 
  {if (!dirty &&
      current.getVersion() <= this.current.getVersion()) return;
   if (!(requested || complete || started)) return;
   this.current = current;
   started = false;
   requested = false;
   complete = false;
   current.getSession().getClearanceManager().resetNode(current.getOwner());
   subscribe(current,null);}

@Override
  public final synchronized void complete(ElementKey clearance)
     {granted.remove(clearance);
      checkComplete();}
//-----------------------------------------------------------------------
  }
