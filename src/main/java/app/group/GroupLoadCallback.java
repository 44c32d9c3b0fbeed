/*
 * Handles a group-load stamp. A group that is already in the group and readable is marked dirty
 * and activated; any other group is unlocked from the root, with a GroupLoadListener reporting
 * back to the same listener.
 */
package app.group;

import app.clearance.ClearanceListener;
import errors.ElementException;
import app.stamp.StampCallback;

final class GroupLoadCallback implements StampCallback {

    @Override
    public final void onStamp(int stamp) {
        if (group.isInGroup() && group.isReadable()) {
            GroupElement.markDirty(group);
            GroupElement.requestActivation(group, callback);
            return;
        }

        GroupLoadListener leaderListener = null;
        try {
            leaderListener = new GroupLoadListener(this, callback);
            group.unlockFromRoot(group.getMetaProvider(), group.getParentRoom(), leaderListener);
        } catch (ElementException e) {
            // If the unlock cannot start, the listener is told the group is ready, without
            // activation.
            callback.onReady(group);
        }
    }

    @Override
    public final void onComplete() {
        onStamp(0);
    }

    GroupLoadCallback(GroupElement group, ClearanceListener callback) {
        this.group = group;
        this.callback = callback;
    }

    final GroupElement group;
    private final ClearanceListener callback;
}
