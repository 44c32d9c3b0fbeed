/*
 * FilteredCallback that LoginHandler uses to route a login response; it always reports itself as
 * not ready and pending, and keeps a reference to its handler.
 */
package app.login;

import events2.ElementListener;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;

final class LoginCallback extends FilteredCallback {

    final LoginHandler owner;
    
    LoginCallback(LoginHandler owner, Delivery delivery, ElementListener listener) {
        super(delivery, listener);
        this.owner = owner;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean isPending() {
        return true;
    }

}
