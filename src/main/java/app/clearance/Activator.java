/*
 * Drives one clearance through activation: activate binds it, runs the onStart hook and subscribes
 * to its key record, whose answer comes back through ActivatorCallback into dispatch, which hands
 * the list to the ClearanceManager. Each pending step is tracked in the shared ActivationState,
 * with requested keys held in flight and handed-off owners held queued until the manager calls
 * complete. notifyListeners settles only when both sets are empty, then passes the current
 * clearance to each listener that was waiting. A newer version arriving through isCurrent or
 * replaceClearance resets the state and runs activate again.
 */
package app.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import security.clearance.ClearanceList;
import security.clearance.FriendCategory;
import app.entity.Element;
import errors.ConnectionError;
import errors.ElementException;
import app.entity2.EncryptedFolder;
import clearance2.GroupRoom;
import sharing.ClearanceManager;
import sharing.NodeCallback;

import java.util.ArrayList;
import java.util.List;

/** 
 * Activates a clearance and notifies listeners once all requested
 * records have been resolved. */
public abstract class Activator<T extends EncryptedFolder>
    implements NodeCallback {

  
  /**
   * Swapped by replaceClearance when a newer version arrives; dispatch and notifyListeners read it
   * under the lock.
   */
  T clearance;
  final ClearanceManager notifier;
  private int refCount;
  /**
   * Listeners waiting for the next settle; notifyListeners swaps in a fresh list each time it
   * settles, so each listener is told once.
   */
  private List<ClearanceListener> pendingListeners;
  private final ActivationState state; 

  protected Activator(final ClearanceManager notifier,final T clearance) 
     {this(notifier,clearance,new ActivationState());}

  protected  Activator(final ClearanceManager notifier,
         final T clearance, final ActivationState state)
	 {this.notifier = notifier;
    this.clearance = clearance;
    this.refCount = 1;
    this.pendingListeners = new ArrayList<ClearanceListener>();
    this.state = state;}

  /**
   * The key record is put in flight before it is requested, so the state cannot settle until the
   * callback reaches dispatch or onFailure. No request is made when already settled, with no
   * session info, when the room has no child under that slot key, or when the clearance has no
   * storage.
   */
  protected synchronized void subscribe()
     {if (state.isSettled()) return;
      GroupRoom room = clearance.getSessionInfo();
      if (room == null) return;
      ElementKey keyNode = room.getSlots().getChild((byte) 10);
      if (keyNode == null || clearance.getStorage() == null) return;
      state.begin(keyNode);
      room.getMetaProvider().requestMetaWithCallback(
         room, new KeyPair(room.getUser(),keyNode),new ActivatorCallback(this));}

  protected void onStart() {}

  /**
   * The owner moves from in flight to queued around updateFolder and stays queued until complete, so
   * settling waits for the manager. Listeners are notified outside the lock.
   */
  protected void dispatch(Element  record)
       {assert record instanceof ClearanceList;
        synchronized(this)
          {state.queue(record.getOwner());
           notifier.updateFolder(((EncryptedFolder) clearance).getOwner(),
           (ClearanceList) record, clearance.getStorage(), this);
           // Releasing only after queuing keeps at least one of the two sets non-empty the whole
           // time, so no settle can slip in between.
           state.release(record.getOwner());}
         notifyListeners();}

  protected void onFailure(final ElementException e) 
     {synchronized(this)
        {assert e.getCacheKey() != null;
         // A failed request counts as resolved: its key leaves the in-flight set, so the
         // activation can still settle.
         state.release(e.getCacheKey());
         notifyListeners();}}

  public void onUpdate(final FriendCategory e) {}

  /**
   * Acts only on a strictly newer version while a run is active or already settled; an older or
   * equal one, or one arriving while idle, is ignored. After the reset, activate sees the new
   * version as equal but unsettled and starts a fresh run.
   */
  public synchronized void replaceClearance(final T e) 
     {if (e.getVersion() > clearance.getVersion() && state.isBusy())
         {clearance = e;
          state.reset();
          notifier.resetNode(e.getOwner());
          activate(e,null);}}

  public final synchronized void applyUpdate(final ClearanceList update)
     {if (clearance.getStorage() == null
          || update.entriesFor(clearance.getStorage().getFolders()).isEmpty())
         return;
      // Clearing settled lets the next notifyListeners settle again and tell any waiting listeners
      // about this update.
      state.settled = false;
      state.begin(update.getOwner());
      dispatch(update);}

  /**
   * Three outcomes: a current, settled clearance tells the listener at once with false; with no
   * run active a run starts, and notifyListeners may settle at once if subscribe issued no
   * request; with a run already active the listener only joins the pending list.
   */
  public final void activate(T clearance, ClearanceListener l) 
     {boolean incremented = true;
      synchronized(this) 
        {if (isCurrent(clearance))
           incremented = false; // listener is told directly below
         else
           {if (l != null) pendingListeners.add(l);
            if (!state.notifying)
              {assert !state.isSettled();
               state.notifying = true;
               bindClearance(clearance);
               // ROOT_KEY stays in flight across onStart and subscribe, so a callback arriving
               // during them cannot settle the state before every request has been issued.
               state.begin(ElementKey.ROOT_KEY);
               onStart();
               subscribe();
               state.release(ElementKey.ROOT_KEY);
               l = null;}
            else  {incremented = false; l = null;}}}
      if (incremented) notifyListeners(); // notify pending
      if (l != null) l.onUpdate(clearance,false);}


  /** 
   * Binds the session info to the clearance if both belong to the same
   * user and the clearance is not yet readable. */
  protected static void bindClearance(final EncryptedFolder c) 
    {try
       {GroupRoom slot = c.getSessionInfo();
        // Nothing is bound without a session, for another user's session, or when the clearance is
        // already readable; a ConnectionError from any of these calls is dropped.
        if (slot == null || !c.getUser().equals(slot.getUser())
            || c.isReadable()) return;
        c.assignFrom(slot);}
     catch (ConnectionError er) {}}

  /**
   * Equal versions are current only once settled. A strictly newer argument first replaces the
   * clearance, which resets the state, so the result is false until the new run settles; an older
   * argument changes nothing and reports the present settle state.
   */
  public final boolean isCurrent(T clearance) 
    {boolean current = this.clearance.getVersion() == clearance.getVersion();
     if (current) current = state.isSettled();
     else
       synchronized(this)
      	 {if (clearance.getVersion() > this.clearance.getVersion()) 
      	    replaceClearance(clearance); 
           current = state.isSettled();}
     return current;}

  protected final void notifyListeners() 
     {boolean notify = false;
      T clearance = null;
      List<ClearanceListener> listenerList = null;
      synchronized(this)
        {if (!state.isSettled()) notify = state.trySettle();}
      if (notify)
        synchronized(this)
          {notifyAll();
           clearance = this.clearance;
           listenerList = pendingListeners;
           this.pendingListeners = new ArrayList<ClearanceListener>();}
      else return;      
      for (ClearanceListener l : listenerList) 
          l.onUpdate(clearance,true);}

  @Override
  public final void complete(final ElementKey key) 
   	  {synchronized(this)
   	    {state.queued.remove(key);
   	     notifyListeners();}}}
