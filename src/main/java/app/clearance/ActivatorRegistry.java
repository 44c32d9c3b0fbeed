/*
 * Keeps one activator per owner key and routes element events to them. getOrCreateActivator builds
 * a RoleActivator or a ReactivatingActivator from the owner's type, while onEvent only looks up
 * existing activators and never creates one. Map access holds the map's own lock, and onEvent
 * calls activators only after that lock is released.
 */
package app.clearance;

import app.access.ElementKey;
import security.clearance.ClearanceList;
import security.clearance.FriendCategory;
import collections.CacheMap;
import app.entity.Element;
import events2.ElementEvent;
import events2.EventCallback;
import app.group.GroupElement;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import sharing.ClearanceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
 * Registry of activators, one per owner key. */
public class ActivatorRegistry implements EventCallback {

    /**
     * CacheMap keyed by owner key, guarded by synchronizing on the map itself.
     */
    private final Map<ElementKey, Activator<?>> activators = new CacheMap<ElementKey, Activator<?>>(); 

    private Activator<?> getActivator(ElementKey  owner)
       {synchronized(activators) {return activators.get(owner);}} 
    
    public final Activator<?> getOrCreateActivator(
         ClearanceManager clearances,  Element clearance)
      {synchronized(activators) { return getOrCreateActivatorLocked(clearances,clearance);}}
    
    /**
     * The caller holds the map lock, so two threads asking for the same owner get the same
     * activator. Owners of neither type throw RuntimeException, and nothing is stored.
     */
    private Activator<?> getOrCreateActivatorLocked(
          ClearanceManager clearances,  Element clearance) 
          		throws RuntimeException
     {Activator<?> activator = activators.get(clearance.getOwner());
      if (activator == null) 
        {if (clearance.getOwner().isType11()) 
           activator = new RoleActivator(clearances,(SecureElement) clearance);
         else 
         if (clearance.getOwner().isTypeC())
           activator = new ReactivatingActivator(clearances,(GroupElement) clearance);
         else
           throw new RuntimeException("trying to create activator for "+clearance.getOwner());
         activators.put(clearance.getOwner(), activator);
        }
      return activator;}

    @Override
    public final void onEvent(ElementEvent event) 
      {Element clearance = event.getItem();
       if  (event.getState() == app.access.ElementEvent.ROLE_MEMBER_UPDATE
          || event.getState() == app.access.ElementEvent.FOLDER_CLEARANCE_UPDATE)
          return; // these updates are ignored
       if (event.getState() == app.access.ElementEvent.CLEARANCE_LIST_UPDATE)
         {if (clearance instanceof FriendCategory)
            {FriendCategory category = (FriendCategory) clearance;
             // Looked up by the category's user key rather than its owner; with no activator for
             // that key the update is dropped.
             Activator<?> activator = getActivator(clearance.getUser());
             if (activator != null)
               activator.onUpdate(category);}
          else
          if (clearance instanceof ClearanceList)
            {List<Activator<?>> list;
             // A list update may concern any activator, so it is offered to all of them. The copy
             // lets applyUpdate run without the map lock, and each activator decides from its own
             // storage whether the list applies.
             synchronized(activators) {list = new ArrayList<Activator<?>>(activators.values());}
             for (Activator<?> activator : list)
                 activator.applyUpdate((ClearanceList) clearance);}
          else
            throw new RuntimeException("should not occur");}
       else
       if (clearance instanceof SecureElement || clearance instanceof GroupElement)
         {EncryptedFolder c = (EncryptedFolder) clearance;
          assert c.getOwner().isType11() || c.getOwner().isTypeC();
          Activator<?> activator = getActivator(c.getOwner());
          if (activator instanceof RoleActivator)
            ((RoleActivator) activator).replaceClearance((SecureElement) c);
          else
            if (activator instanceof ReactivatingActivator)
              ((ReactivatingActivator) activator).replaceClearance((GroupElement) c);}
       }}
