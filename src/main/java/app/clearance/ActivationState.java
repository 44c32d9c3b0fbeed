package app.clearance;

import app.access.ElementKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//--------------------------------------------------------------------
class ActivationState 
   {final List<ElementKey> queued = new ArrayList<ElementKey>();
    /**
     * queued holds owners passed to the manager until complete; inFlight holds keys still
     * requested. Callers hold the activator's lock.
     */
    private final Set<ElementKey> inFlight = new HashSet<ElementKey>();
    /** Set once all queued and in-flight keys are resolved. */ 
    boolean settled = false;
    boolean notifying = false;

    final boolean queue(final ElementKey user) 
      {return queued.add(user);}

    final void release(final ElementKey clearance) 
      {inFlight.remove(clearance);}

    final boolean begin(final ElementKey clearance) 
      {return inFlight.add(clearance);}           

    public boolean isSettled() 
      {return settled;}

    /**
     * Settles only when both collections are empty. It also ends the notifying phase so a later
     * activate can start again.
     */
    public boolean trySettle() 
      {boolean result = queued.isEmpty() && inFlight.isEmpty();
       if (result) {settled = true; notifying = false;}
       return result;}
    
    /**
     * True once activation has started or finished. replaceClearance ignores idle activators.
     */
    public final boolean isBusy() 
       {return notifying || isSettled();}
    
    public void reset() 
      {notifying = false; settled = false;}


//--------------------------------------------------------------------
}
