/*
 * Response handler callback receiving two boolean flags through onFlags.
 */
package app.events2;

import net.talletra.ResponseHandler;

public interface FlagsListener
    extends ResponseHandler
{
    public void onFlags(
        boolean flag1,
        boolean flag2
    );
}
