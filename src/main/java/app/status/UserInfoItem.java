/*
 * Titled item "User Info" that shows the workspace's node type, or a not-logged-in text if that
 * fails.
 */
package app.status;

import app.error.FlaggedException;
import app.item.Workspace;
import info.TitledItem;

/**
 * An information on the logged-in user.
 */
public final class UserInfoItem extends TitledItem {
    private Workspace user;

    public UserInfoItem(final Workspace user) {
        super("User Info");
        this.user = user;
    }

    @Override
    public final String getText() {
        String name = "User is not logged in.";
        // If getNodeType throws FlaggedException, the default text stays.
        try {
            name = "User: " + user.getNodeType();
        } catch (final FlaggedException e) {
            // ignore
        }
        return name;
    }
}
