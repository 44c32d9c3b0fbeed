/*
 * Delivery that casts each received element to a GroupRoom and hands it to its LoginTask's process
 * method.
 */
package app.login;

import app.access.ElementKey;
import app.entity.Element;
import app.metadata.PasswordVerifier;
import clearance2.GroupRoom;
import errors.ConnectionError;
import messaging.delivery.Delivery;

public class ResponseHandler implements Delivery {
    private ElementKey account;
    private LoginTask listener;
    
    public ResponseHandler(ElementKey startKey, LoginTask listener) {
        this.account = startKey;
        this.listener = listener;
    }

    @Override
    public final void deliver(Element element) throws ConnectionError {
        // An element that is not a GroupRoom throws ClassCastException.
        GroupRoom room = (GroupRoom)element;
        this.listener.process(room);
    }

    @Override
    public final boolean accepts(ElementKey key) {
        // The type check is only an assertion; with assertions off, every key is accepted.
        assert key.matchesType((byte)1);

        return true;
    }

    public final PasswordVerifier getState() {
        return this.listener.getState();
    }
}
