/*
 * Response handler callback receiving one boolean through onToggle.
 */
package app.events2;

import net.talletra.ResponseHandler;

public interface ToggleListener
    extends ResponseHandler
{
    public void onToggle(
        boolean flag
    );
}
