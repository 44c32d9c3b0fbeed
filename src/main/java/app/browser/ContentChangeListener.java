/*
 * Connection action that, on execute, has the list it was built with dispatch a CONTENT_CHANGED
 * event through that list's change observer, passing null for the other arguments.
 */
package app.browser;

import app.access.ElementEvent;

import app.device3.ConnectionAction;

final class ContentChangeListener implements ConnectionAction {

    final DashboardList list;

    ContentChangeListener(final DashboardList list) {
        this.list = list;
    }

    @Override public final void execute() {
        // update the list when data has changed
        this.list.changeObserver.dispatchEvent(null, ElementEvent.CONTENT_CHANGED, null);
    }
}
