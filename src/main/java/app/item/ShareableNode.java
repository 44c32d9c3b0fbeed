/*
 * A shareable node is a parent item over an EncryptedFolder whose element key must belong to code
 * set A when assertions are on. getFileNode and createThumbnailCache both return that folder. The
 * sharing level, key, write rights, offline availability and folder status are all derived from
 * it. getContainer checks its cases in order: root element, shared folder, type C node, and then
 * the folder's references.
 */
package app.item;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.CodeSets;
import app.access.KeyPair;
import app.access.Privilege;
import app.access.SharingLevel;
import errors.ElementException;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.error.FlaggedException;
import app.node.ClientContext;
import app.security.KeysetName;
import app.status.ExceptionMapper;
import java.util.Collection;
import sys.ArrayUtils;

public
class ShareableNode extends ParentItem {

    static final boolean assertionsDisabled = !ShareableNode.class.desiredAssertionStatus();

    @Override
    public final FileNode createThumbnailCache() throws FlaggedException {
        return getFileNode();
    }

    public ShareableNode(ClientContext node, KeyPair ref) {
        super(node, ref);
        if (!assertionsDisabled && !ref.getElement().matchesType(CodeSets.codeSetA)) {
            throw new AssertionError();
        }
    }

    /**
     * Type 11 and extra-type keys can't be exported. Type 36 keys and keys that aren't restricted
     * can. Restricted keys defer to the owning OwnedNode's isExportable.
     */
    public final boolean canExport() throws FlaggedException {
        // the key of the space the folder lies in (its owner): the user's own, a group's...
        return !getDescriptor().isType11() &&
                       !getDescriptor().isExtraType() &&
                       (getDescriptor().isType36() ||
                                !getDescriptor().isRestrictedKey() ||
                                ((OwnedNode) getOwnerNode()).isExportable());
    }

    public EncryptedFolder getFileNode() throws FlaggedException {
        return (EncryptedFolder) super.createThumbnailCache();
    }

    @Override
    public final byte getStatusFlags() {
        return 10;
    }

    @Override
    public final boolean isReadOnly() throws FlaggedException {
        try {
            // An ElementException while checking for the root element counts as not read-only.
            return getFileNode().isRootElement();
        } catch (ElementException e) {
            return false;
        }
    }

    @Override
    public SharingLevel getContainer() throws FlaggedException {
        SharingLevel level = SharingLevel.PRIVATE;
        if (isReadOnly()) {
            level = SharingLevel.PUBLIC;
        } else if (isShared()) {
            // A shared folder counts as password-protected when getKey finds a key, either from
            // its storage or from the base class.
            boolean hasPassword = getKey() != null;
            EncryptedFolder fileNode = getFileNode();
            Collection<KeyPair> references = fileNode.getRefs();
            boolean hasPublicSub = false;
            if (references != null) {
                synchronized (references) {
                    for (KeyPair r : references) {
                        // A BLANK reference selects the WITH_PUBLIC_SUBS levels, and one is enough
                        // to end the scan.
                        if (r.equals(KeyPair.BLANK)) {
                            hasPublicSub = true;
                            break;
                        }
                    }
                }
            }
            if (hasPublicSub) {
                level = hasPassword ? SharingLevel.SHARED_BY_PASSWORD_WITH_PUBLIC_SUBS : SharingLevel.SHARED_WITH_PUBLIC_SUBS;
            } else {
                level = hasPassword ? SharingLevel.SHARED_BY_PASSWORD : SharingLevel.SHARED;
            }
        } else if (getNodeId().isTypeC()) {
            try {
                // Type C nodes take their level from the owner's session clearances. Any failure
                // is logged and the level stays PRIVATE.
                level = ((OwnedNode) getOwnerNode()).getSession().getClearances().getVisibility(getFileNode());
            } catch (Exception e) {
                log.error("Unexpected exception", e);
            }
        } else {
            EncryptedFolder fileNode = getFileNode();
            Collection<KeyPair> references = fileNode.getRefs();
            if (references == null) {
                level = SharingLevel.PRIVATE;
            } else {
                boolean hasShared;
                boolean hasPublic;
                synchronized (references) {
                    hasShared = false;
                    hasPublic = false;
                    // The scan stops as soon as both kinds have been seen: BLANK sets hasPublic
                    // and any other reference sets hasShared. For example, references [X, BLANK]
                    // set hasShared and then hasPublic, giving
                    // PRIVATE_WITH_SHARED_AND_PUBLIC_SUBS.
                    for (KeyPair r : references) {
                        if (r.equals(KeyPair.BLANK)) {
                            if (hasShared) {
                                hasPublic = true;
                                break;
                            }
                            hasPublic = true;
                        } else if (hasPublic) {
                            hasShared = true;
                            break;
                        } else {
                            hasShared = true;
                        }
                    }
                }
                // With assertions on, a non-null reference collection must not be empty.
                if (!assertionsDisabled && !hasPublic && !hasShared) {
                    throw new AssertionError();
                }
                if (hasPublic) {
                    level = hasShared ? SharingLevel.PRIVATE_WITH_SHARED_AND_PUBLIC_SUBS : SharingLevel.PRIVATE_WITH_PUBLIC_SUBS;
                } else {
                    level = SharingLevel.PRIVATE_WITH_SHARED_SUBS;
                }
            }
        }
        return level;
    }

    @Override
    public final boolean isShared() {
        try {
            // Failure to load the folder makes it count as not shared.
            return getFileNode().isValid();
        } catch (FlaggedException e) {
            return false;
        }
    }

    @Override
    @SneakyThrows(ConnectionError.class)
    public boolean isOfflineAvailable() throws FlaggedException {
        // Any access on the folder's storage is enough. Otherwise the inherited rule decides.
        return getFileNode().getStorageStrict().hasAnyAccess() || super.isOfflineAvailable();
    }

    @Override
    @SneakyThrows(ConnectionError.class)
    public final KeysetName getKey() throws FlaggedException {
        KeysetName key = getFileNode().getStorageStrict().getPassword();
        // The folder's own storage password takes precedence. Without one, the inherited key is
        // used.
        return key == null ? super.getKey() : key;
    }

    @Override
    public boolean canWrite()
            throws FlaggedException {
        try {
            // A named node in the trash needs CLEAR_TRASH. Anywhere else it needs in-place
            // writability and WRITE on the folder's effective level.
            return isNamed() && ( isInTrash() ?
                    getFileNode().getEffectiveLevel().allows(Privilege.CLEAR_TRASH) :
                    canWriteInPlace() && getFileNode().getEffectiveLevel().allows(Privilege.WRITE));
        } catch (ElementException e) {
            throw ExceptionMapper.toBackendError(e);
        }
    }

    @Override
    public final boolean isFolder() throws FlaggedException {
        KeyPair[] links = getFileNode().getKeyPairs();
        // Without key pairs, the answer comes from the parent. Otherwise the node is a folder if
        // any link's type is in code set U.
        if (links == null || links.length <= 0) {
            return getParentItem().isFolder();
        }
        for (final KeyPair link : links) {
            if (ArrayUtils.containsByte(CodeSets.codeSetU, link.getType())) {
                return true;
            }
        }
        return false;
    }

}
