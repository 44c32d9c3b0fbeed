/*
 * Adapts android.widget.EdgeEffect to EdgeEffectImpl: create hands out a new EdgeEffect as a plain
 * Object, and every other method casts that object back before delegating, so it accepts only
 * handles it created.
 */
package edgeeffect;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

final class EdgeEffectFramework implements EdgeEffectImpl
{
  @Override
  public final Object create( Context context )
  {
    return new EdgeEffect( context );
  }

  @Override
  public final void setSize( Object object, int width, int height )
  {
    EdgeEffect effect = (EdgeEffect) object;
    effect.setSize( width, height );
  }

  @Override
  public final boolean isFinished( Object object )
  {
    EdgeEffect effect = (EdgeEffect) object;
    return effect.isFinished();
  }

  @Override
  public final void finish( Object object )
  {
    EdgeEffect effect = (EdgeEffect) object;
    effect.finish();
  }

  @Override
  public final boolean onPull( Object object, float deltaDistance )
  {
    EdgeEffect effect = (EdgeEffect) object;
    effect.onPull( deltaDistance );
    // Reports true for every pull, whatever the effect did with it.
    return true;
  }

  @Override
  public final boolean onRelease( Object object )
  {
    EdgeEffect effect = (EdgeEffect) object;
    effect.onRelease();
    // Unlike onPull, the result depends on state: true once the release leaves the effect
    // finished.
    return effect.isFinished();
  }

  @Override
  public final boolean draw( Object object, Canvas canvas )
  {
    EdgeEffect effect = (EdgeEffect) object;
    return effect.draw( canvas );
  }
}
