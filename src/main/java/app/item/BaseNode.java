/*
 * A base node is a parent item whose parent is the context root, and whose element key must be of
 * type G when assertions are on. Key, offline availability and inaccessibility are each read from
 * the MelveNex handler of the cache that createThumbnailCache returns. Sessions are opened through
 * the backend's session manager, which is given the action map from buildActionMap; subclasses
 * override that map. Failures on that path are rethrown as FlaggedException or as mapped backend
 * errors.
 */
package app.item;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.security.KeysetName;
import errors.ElementException;
import app.entity.SessionContext;
import app.entity2.NodeAccessor;
import app.error.AppException;
import app.error.FlaggedException;
import app.fault.FacadeException;
import app.melvenex.MelveNex;
import app.node.ClientContext;
import app.solrira.WrapperException;
import app.status.ExceptionMapper;
import download.TransferStats;
import session.SessionView;
import stream.transfer.ByteArrayDigestSource;

public
abstract class BaseNode extends ParentItem {

    /**
     * True when assertions are disabled for this class, in which case the key type check in the
     * constructor is skipped.
     */
    static final boolean assertionsDisabled = !BaseNode.class.desiredAssertionStatus();

    public BaseNode(ClientContext context, KeyPair keyPair) {
        super(context, keyPair);
        if (!assertionsDisabled && !keyPair.getElement().isTypeG()) {
            throw new AssertionError();
        }
    }

    @Override
    public ParentItem getParentItem() {
        return context.getRoot();
    }

    @Override
    public KeysetName getKey() throws FlaggedException {
        return ((MelveNex) createThumbnailCache().getHandler()).getPassword();
    }

    @Override
    public final boolean isOfflineAvailable() throws FlaggedException {
        return ((MelveNex) createThumbnailCache().getHandler()).hasPassword();
    }

    @Override
    public boolean isInaccessible()
            throws FlaggedException {
        return ((MelveNex) createThumbnailCache().getHandler()).hasSigningKey();
    }

    public final RecycleBin getRecycleBin()
            throws NodeAccessException, FlaggedException {
        // The recycle bin is reached through the staged link key. A null key means no bin is
        // linked, and that is reported as NodeAccessException.
        ElementKey folderKey = createThumbnailCache().getStagedLink();
        if (folderKey == null) {
            throw new NodeAccessException();
        }
        return (RecycleBin) findChild(folderKey);
    }

    public boolean isOwnedBy(BaseItem node)
            throws FlaggedException {
        // Read-only nodes, workspaces and owned nodes always count as owned. Any other node counts
        // only when its node id equals this node's element key.
        return !node.isReadOnly() && !( node instanceof Workspace ) && !( node instanceof OwnedNode ) ?
                       node.getNodeId().equals(reference.getElement()) : true;
    }

    @Override
    public final TransferStats createItemInfo()
            throws FlaggedException {
        TransferStats stats = super.createItemInfo();
        // Stats with zero bytes done that are not finished are returned as null, so callers see no
        // transfer info before anything has moved.
        return stats.bytesDone == 0L && !stats.finished ? null : stats;
    }

    protected final boolean hasWritePermission()
            throws FlaggedException {
        ElementKey key = reference.getElement();
        // Keys of type 11 or 20 grant write without consulting the permission. Other keys need
        // WRITE.
        return key.isType11() || key.isType20() ? true : getPermission().allows(Privilege.WRITE);
    }

    public SessionView openSession()
            throws FlaggedException {
        try {
            app.entity.SessionView backend = context.getBackend();
            // Only a SessionContext backend can open sessions. Any other backend fails with an
            // unchecked exception, not a FlaggedException.
            if (!( backend instanceof SessionContext )) {
                throw new RuntimeException("Not a read-write session");
            }
            return ((SessionContext) backend).getSessionManager()
                           .openSession(reference.getElement(), buildActionMap(), ((NodeAccessor) createThumbnailCache()).getRootNode());
        } catch (WrapperException e) {
            throw new FlaggedException(e);
        } catch (ElementException e) {
            throw ExceptionMapper.toBackendError(e);
        } catch (FacadeException e) {
            throw new FlaggedException(e);
        } catch (AppException e) {
            throw new FlaggedException(e);
        }
    }

    protected ByteArrayDigestSource buildActionMap() throws FlaggedException {
        // The default is the empty digest source. OwnedNode supplies its group element's digest
        // source instead.
        return ByteArrayDigestSource.EMPTY;
    }

}
