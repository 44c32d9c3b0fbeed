/*
 * Activator for group elements that, after the usual subscribe, asks the session's extra set to
 * process the clearance.
 */
package app.clearance;

import app.group.GroupElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sharing.ClearanceManager;

public class ReactivatingActivator extends Activator<GroupElement>
{  
  private final static Logger LOG = 
      LoggerFactory.getLogger(ReactivatingActivator.class);

  public ReactivatingActivator(ClearanceManager notifier,
      GroupElement clearance)
  {super(notifier, clearance);
  }

  @Override
  protected final synchronized void subscribe()
  {super.subscribe();
   // Any exception here, including one from a missing session info, is logged as a warning so the
   // activation continues.
   try 
     {clearance.getSessionInfo().getExtraSet().onAccess(clearance);} 
   catch (Exception e) 
     {LOG.warn("Unable to reactivate clearances",e);
     }}
}
