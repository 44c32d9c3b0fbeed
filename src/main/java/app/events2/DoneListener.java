/*
 * Response handler callback notified through onDone, with no arguments.
 */
package app.events2;

import net.talletra.ResponseHandler;

public interface DoneListener
    extends ResponseHandler
{
    public void onDone();
}
