/*
 * Do-nothing EdgeEffectImpl for platforms before Ice Cream Sandwich: create returns null and the
 * other methods ignore their arguments.
 */
package edgeeffect;

import android.content.Context;
import android.graphics.Canvas;

final class EdgeEffectStub implements EdgeEffectImpl
{
  @Override
  public final Object create( Context context )
  {
    return null;
  }

  @Override
  public final void setSize( Object object, int width, int height )
  {
    // No-op
  }

  @Override
  public final boolean isFinished( Object object )
  {
    // Reporting finished keeps the effect idle from the start; onPull, onRelease and draw all
    // return false.
    return true;
  }

  @Override
  public final void finish( Object object )
  {
    // No-op
  }

  @Override
  public final boolean onPull( Object object, float deltaDistance )
  {
    return false;
  }

  @Override
  public final boolean onRelease( Object object )
  {
    return false;
  }

  @Override
  public final boolean draw( Object object, Canvas canvas )
  {
    return false;
  }
}
