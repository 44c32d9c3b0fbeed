/*
 * Wraps an edge effect behind one strategy chosen once, at class load. On Ice Cream Sandwich or
 * later, each instance holds an android.widget.EdgeEffect and EdgeEffectFramework handles every
 * call; on older platforms EdgeEffectStub answers with fixed values.
 */
package edgeeffect;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public final class EdgeEffectCompat
{
  private static EdgeEffectImpl impl;
  /**
   * Untyped handle from impl.create, null under the stub; it is only ever passed back to impl.
   */
  private        Object         edgeEffect;
  
  static
  {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
      impl = new EdgeEffectFramework();
    else
      impl = new EdgeEffectStub();
  }
  
  public EdgeEffectCompat( Context context )
  {
    edgeEffect = impl.create( context );
  }
  
  public final void setSize( int width, int height )
  {
    impl.setSize( edgeEffect, width, height );
  }
  
  public final boolean isFinished()
  {
    return impl.isFinished( edgeEffect );
  }
  
  public final void finish()
  {
    impl.finish( edgeEffect );
  }
  
  public final boolean onPull( float deltaDistance )
  {
    return impl.onPull( edgeEffect, deltaDistance );
  }
  
  public final boolean onRelease()
  {
    return impl.onRelease( edgeEffect );
  }
  
  public final boolean draw( Canvas canvas )
  {
    return impl.draw( edgeEffect, canvas );
  }
}
