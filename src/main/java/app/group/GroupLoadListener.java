package app.group;

import app.clearance.ClearanceListener;
import events2.ElementListener;
import errors.ElementException;
import app.entity.Element;

final class GroupLoadListener implements ElementListener {

    /**
     * An update only reports the group as pending; completion waits for an arrival or an error.
     */
    @Override
    public final void elementUpdated(Element element) {
        callback.onPending(parent.group, true);
    }

    @Override
    public final void elementArrived(Element element) {
        GroupElement.markDirty(parent.group);
        GroupElement.requestActivation(parent.group, callback);
    }

    @Override
    public final void errorOccurred(ElementException error) {
        // A failure counts as an arrival when the leader is optional. Otherwise the callback is
        // told the group is ready.
        if (parent.group.isRootElement())
            elementArrived(null);
        else
            callback.onReady(parent.group);
    }

    final GroupLoadCallback parent;
    private final ClearanceListener callback;

    GroupLoadListener(GroupLoadCallback parent, ClearanceListener callback) {
        this.parent = parent;
        this.callback = callback;
    }

}
