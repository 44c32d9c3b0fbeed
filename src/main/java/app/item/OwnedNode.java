/*
 * An owned node is a base node backed by a GroupElement. Its name, key, seal state, digest source,
 * exportability and keyed state are read from that element. It is never a folder and reports
 * status flags 6. It opens a session through BaseNode only while the group element is in a group,
 * and otherwise uses the root folder's session.
 */
package app.item;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.access.SharingLevel;
import app.error.FlaggedException;
import app.group.GroupElement;
import app.node.ClientContext;
import app.security.KeysetName;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import session.SessionView;
import stream.transfer.ByteArrayDigestSource;

public
class OwnedNode extends BaseNode {

    static final boolean assertionsDisabled = !OwnedNode.class.desiredAssertionStatus();

    private long pendingCount = 0L;
    private boolean dirty = false;
    private Set<ElementKey> activeNodes = Collections.synchronizedSet(new HashSet<ElementKey>());

    @Override
    public final FileName getName() throws FlaggedException {
        return ((GroupElement) super.createThumbnailCache()).getGroupInfo();
    }

    @Override
    public final boolean isFolder() {
        return false;
    }

    @Override
    public final boolean isInaccessible()
            throws FlaggedException {
        return super.isInaccessible();
    }

    public final GroupElement getSession() throws FlaggedException {
        return (GroupElement) super.createThumbnailCache();
    }

    public OwnedNode(ClientContext context, KeyPair keyPair) {
        super(context, keyPair);
    }

    protected final void notifyEvent(ElementEvent event) {
        fireEvent(event, null);
    }

    @Override
    @SneakyThrows(ConnectionError.class)
    public final KeysetName getKey() throws FlaggedException {
        // SneakyThrows lets a ConnectionError from getStorageStrict pass through without being
        // declared.
        return ((GroupElement) super.createThumbnailCache()).getStorageStrict().getPassword();
    }

    @Override
    public final boolean canDelete() throws FlaggedException {
        return ((GroupElement) super.createThumbnailCache()).isSealed();
    }

    @Override
    public final SharingLevel getContainer() throws FlaggedException {
        // A read-only node is PUBLIC. Otherwise, one that BaseNode reports as inaccessible is
        // SHARED_BY_PASSWORD, and any other is PRIVATE.
        return isReadOnly() ? SharingLevel.PUBLIC : super.isInaccessible() ? SharingLevel.SHARED_BY_PASSWORD : SharingLevel.PRIVATE;
    }

    @Override
    public final byte getStatusFlags() {
        return 6;
    }

    @Override
    protected final ByteArrayDigestSource buildActionMap() throws FlaggedException {
        return ((GroupElement) super.createThumbnailCache()).getDigestSource();
    }

    public final boolean isExportable() throws FlaggedException {
        // Type 36 keys are always exportable and extra-type keys never are. Any other key depends
        // on group membership.
        return reference.getElement().isType36() ? true : reference.getElement().isExtraType() ? false : ((GroupElement) super.createThumbnailCache()).isInGroup();
    }

    @Override
    public final SessionView openSession()
            throws FlaggedException {
        // Outside a group, the root folder's session is used, so the action map comes from the
        // root rather than from this group's digest source.
        return ((GroupElement) super.createThumbnailCache()).isInGroup() ? super.openSession() : context.getRootFolder().openSession();
    }

    public final boolean isKeyed() throws FlaggedException {
        // Type 36 keys count as keyed without further checks. Any other key needs a company on the
        // group element.
        return reference.getElement().isType36() ? true : ((GroupElement) super.createThumbnailCache()).getCompany() != null;
    }

}
