/*
 * Forwards answers for a requested record to its activator: arrivals and updates both go to
 * dispatch, and errors go to onFailure.
 */
package app.clearance;

import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;

/**
 * Updated and arrived records are handled alike and passed on to the activator.
 */
final class ActivatorCallback implements ElementListener {

  private final Activator<?> owner;
  private int lastVersion;

//--------------------------------------------------------------------
  ActivatorCallback(final Activator<?> record)
  {this.owner = record; this.lastVersion = -1;}

//--------------------------------------------------------------------
  @Override
  public final void elementUpdated(final Element record)
     {elementArrived(record);}

  @Override
  public final void elementArrived(final Element record)
     {if (record.getVersion() <= lastVersion) return;
      lastVersion = record.getVersion();
      owner.dispatch(record);}

  @Override
  public final void errorOccurred(final ElementException e)
    {owner.onFailure(e);}

  /**
   * Shows the owning activator and the last version passed on.
   */
  @Override
  public final String toString() 
    {return new StringBuilder(ActivatorCallback.class.getSimpleName())
    .append("(").append(owner).append(", v: ").append(lastVersion).append(")")
    .toString();}
  
//--------------------------------------------------------------------
}
