/*
 * Activator for role clearances. Besides the base key record, subscribe shares the clearance's
 * user elements before the first settle and requests each role grant of the owner, decrypted
 * through ClearanceReceiver and passed back through ActivatorCallback. dispatch hands friend
 * categories and clearance lists to the matching ClearanceManager call, keeping each owner queued
 * until complete. onStart fetches through the dispatcher with a ScheduledRetry, which runs onStart
 * again after retryDelay whenever the fetch completes.
 */
package app.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.KeyedEntry;
import security.clearance.ClearanceList;
import security.clearance.FriendCategory;
import app.entity.Element;
import errors.ElementException;
import app.meta.api.MetaProvider;
import app.metadata.FolderIndex;
import app.entity2.SecureElement;
import clearance2.GroupRoom;
import sharing.ClearanceManager;

import java.util.ArrayList;

public class RoleActivator extends Activator<SecureElement> {

  /** Delay in milliseconds before the start step is run again. */
  static int retryDelay = 2*60000; 

  /**
   * The same object the base class holds as its state, kept with this type so hasSettled can be
   * read.
   */
  private final PendingActivationState pendingState;

//--------------------------------------------------------------------
  public RoleActivator(final ClearanceManager notifier,final SecureElement clearance)
     {this(notifier,clearance,new PendingActivationState());}

  private RoleActivator(final ClearanceManager notifier,
      final SecureElement clearance, final PendingActivationState state)
     {super(notifier,clearance,state);
      this.pendingState = state;}


  /**
   * Fetches only when the session belongs to the owner or may write for it; with no session,
   * nothing is fetched and no retry is scheduled.
   */
  @Override
  protected final void onStart() 
    {SecureElement clearance = this.clearance;
     GroupRoom slot = clearance.getSessionInfo();
     if (slot != null && (slot.getUser().equals(clearance.getOwner())
         || slot.canWrite(clearance.getOwner())))
       slot.getSession().getDispatcher()
           .fetch(clearance.getOwner(), new ScheduledRetry(this));}


  @Override
  protected final synchronized void subscribe()
    {SecureElement c = this.clearance;
     ClearanceManager notifier = c.getSession().getClearanceManager();
     // User elements are added only before the first settle. FIRST_KEY stays queued until the
     // manager's complete.
     if (!pendingState.hasSettled)
       {pendingState.queue(ElementKey.FIRST_KEY);
        notifier.shareWith(c.getOwner(), 
         c.copyUserElements(), this);}
     // The base subscribe requests the key record; the field is read again afterwards, so grants
     // are requested for whatever clearance is current at that point.
     super.subscribe();
     c = this.clearance;
     GroupRoom slot = c.getSessionInfo();
     if (slot != null)
       requestGrants(slot, slot.getRoles(c.getOwner()));}

  @Override
  protected final synchronized void dispatch(final Element result)
   {assert result instanceof ClearanceList || result instanceof FriendCategory;
    GroupRoom slot = result.getSessionInfo();
    boolean userEntry = result instanceof FriendCategory;
    // A category from another user brings its own grant entries, which are requested as well.
    if (userEntry && !result.getUser().equals(slot.getUser()))
      requestGrants(slot, ((FriendCategory) result).getEntries());
    
       // The owner moves from in flight to queued until complete.
       pendingState.queue(result.getOwner());
       if (userEntry)
       this.notifier.updateCategory((FriendCategory)result,this);
      else
       {SecureElement c = this.clearance;
        FolderIndex clearanced = c.getStorage();
        this.notifier.updateFolder(c.getOwner(), (ClearanceList) result, 
            clearanced, this);}
       pendingState.release(result.getOwner());
      notifyListeners();}

  @Override
  protected final synchronized void onFailure(final ElementException e)
     {assert e.getCacheKey() != null;
      // Only a permanent failure whose key carries that type code schedules an invite retry; every
      // failure still releases its key.
      if (e.isPermanent() && e.getCacheKey().getTypeCode() == 6)
         clearance.getSessionInfo().scheduleInviteRetry(e.getCacheKey());
      pendingState.release(e.getCacheKey());
       notifyListeners();}

  /** Replaces the clearance if the record is newer and the activator is
   * busy or settled. A higher counter restarts the activation, otherwise
   * only the user elements are updated. */
  @Override
  public final synchronized void replaceClearance(final SecureElement record)
     {SecureElement current = this.clearance;

      if (record.getVersion() <= current.getVersion() || !pendingState.isBusy())
       return;
      if (record.getCounter() > current.getCounter())
        {this.clearance = record;
         pendingState.reset();
         notifier.resetNode(record.getOwner());
         activate(record,null);}
      else
        {ArrayList<ElementKey> removed = current.copyUserElements();
         this.clearance = record;
         // Held until the manager's complete after shareWith.
         pendingState.queue(ElementKey.FIRST_KEY);
         bindClearance(record);
         // Example: old user elements a, b, c and new ones b, c, d leave removed holding a; a is
         // unshared and b, c, d are shared again.
         removed.removeAll(record.copyUserElements());
         notifier.unshareAll(record.getOwner(), removed);
         notifier.shareWith(record.getOwner(), 
             record.copyUserElements(), this);}}

   @Override
   public final synchronized void onUpdate(final FriendCategory update)
     {pendingState.begin(update.getOwner());
      dispatch(update);}

//--------------------------------------------------------------------
   private void requestGrants(GroupRoom slot, KeyedEntry[] entries) 
    {if (entries == null) return;
     for (KeyedEntry g : entries) pendingState.begin(g.getKey());
     MetaProvider provider = slot.getMetaProvider();
     for (KeyedEntry e : entries)
       provider.requestMetaWithCallback(new ClearanceReceiver(
           this,e), new KeyPair(clearance.getOwner(),
               e.getKey()),new ActivatorCallback(this));}


//--------------------------------------------------------------------
  }
