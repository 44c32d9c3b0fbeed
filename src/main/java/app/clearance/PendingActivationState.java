/*
 * Adds a first-settle flag: isSettled needs both flags, and hasSettled survives a direct write of
 * settled, being cleared only by reset.
 */
package app.clearance;

final class PendingActivationState extends ActivationState 
{boolean hasSettled = false;

  @Override
  public final boolean trySettle()
{boolean result = super.trySettle();
if (result) hasSettled = true;
return result;}

  @Override
  public final boolean isSettled()
{return super.isSettled() && hasSettled;}


  @Override
  public final void reset()
{super.reset(); hasSettled = false;}}
