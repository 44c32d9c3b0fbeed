/*
 * Sends links with a session key and reports the outcome to a reset listener.
 */
package recents;

import app.lock.request.Signature2;

public interface RecentsSubmitter {
    public void submit(RecentsResetListener listener, RecentsLink[] links, Signature2 key);
}
