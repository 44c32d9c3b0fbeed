/*
 * Response handler callback notified through onClose, with no arguments.
 */
package app.events2;

import net.talletra.ResponseHandler;

public interface CloseListener
    extends ResponseHandler
{
    public void onClose();
}
