/*
 * Titled item "Online Status" whose text reports the state of an OnlineStatusTracker created anew
 * on each call.
 */
package app.status;

import app.runtime.RuntimeContext;
import info.TitledItem;

public final class OnlineStatusItem extends TitledItem {
    private final RuntimeContext context;

    public OnlineStatusItem(final RuntimeContext context) {
        super("Online Status");
        this.context = context;
    }

    @Override
    public final String getText() {
        final RuntimeContext context = this.context;

        final String message = "Your online status: ";
        final OnlineState status = new OnlineStatusTracker().getOnlineStatus();
        // CONNECTING is also shown as "Offline", and the default branch returns the prefix alone.
        switch (status) {
        case CONNECTING:
            return message + "Offline";
        case OFFLINE:
            return message + "Offline";
        case ONLINE:
            return message + "Online";
        default:
            return message;
        }
    }
}
