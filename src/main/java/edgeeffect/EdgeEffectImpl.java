package edgeeffect;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Version-specific edge glow operations; the effect is handled as the object that create()
 * returned.
 */
interface EdgeEffectImpl
{
  Object create( Context context );

  void setSize( Object object, int width, int height );

  boolean isFinished( Object object );

  void finish( Object object );

  boolean onPull( Object object, float deltaDistance );

  boolean onRelease( Object object );

  boolean draw( Object object, Canvas canvas );
}
