package app.node;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.entity.SessionView;
import app.entity2.BaseEntry;
import app.error.FlaggedException;
import app.error.NotLoggedInException;
import app.item.BaseItem;
import app.item.BaseNode;
import app.item.LazyItem;
import app.item.RootContainer;
import app.item.Workspace;
import app.meta.api.MetaProvider;
import app.session.SessionManager;
import app.wrapper.ItemWrapper;
import clearance2.GroupRoom;
import messaging.delivery.Delivery;

import resolver.ElementResolver;

import java.util.List;

/**
 * Entry point to the elements of a session.
 */
public class ClientContext {
    /**
     * The connection object delivering the objects of this context.
     */
    private final ElementResolver connection;
    /**
     * The meta data provider of the backend.
     */
    private final MetaProvider rootPath;

    /**
     * The backend this context was created from.
     */
    private final SessionView backend;

    /**
     * Creates a new context for the given header and backend.
     *
     * @param header the header of this context
     * @param backend the backend of this context
     */
    public ClientContext(final GroupRoom header, final SessionView backend) {
        // The resolver receives this context while rootPath and backend are still unassigned.
        this.connection = new ElementResolver(this, header);
        this.rootPath = backend.getMetaProvider();
        this.backend = backend;
    }

    /**
     * Gets the root container for this context.
     *
     * @return the root container for this context
     */
    public final RootContainer getRoot() {
        return connection.getRoot();
    }

    /**
     * Static accessor for the context of the current user.
     *
     * @return the context of the current user
     */
    @Deprecated
    public static ClientContext getCurrentRoot() throws NotLoggedInException {
        // Works only while a user is logged in; otherwise NotLoggedInException is thrown.
        return SessionManager.getUserOrThrow().getStore();
    }

    public final ElementResolver getConnection() {
        return this.connection;
    }

    public final LazyItem getElement(final KeyPair elementId) {
        // Null ids are rejected only when assertions are enabled.
        assert elementId != null;
        return this.connection.resolve(elementId);
    }

    public final BaseItem getEntry(final BaseEntry entry) {
        // Resolves the link's key pair, then attaches the entry to the node.
        final BaseItem node = getEntryFor(entry
                .createRef());
        node.elementUpdated(entry);
        return node;
    }

    public final BaseItem getEntryFor(
    		final Link entry) {
        Delivery it = null;
        return (BaseItem) getOrCreate(it, entry
                .getKeyPair());
    }

    /**
     * Gets the element for the given key and requests it from the meta data provider.
     *
     * @see ElementResolver#resolve(KeyPair)
     */
    public final LazyItem getOrCreate(final Delivery it, final KeyPair elementId) {
        // Every call, including calls for an element already known, asks the element to request
        // itself from the meta provider, passing the given delivery, which may be null.
        final LazyItem element = getElement(elementId);
        element.requestElement(this.rootPath, it);
        return element;
    }

    public final LazyItem getNode(final KeyPair elementId) {
        final Delivery it = null;
        return getOrCreate(it, elementId);
    }

    /**
     * Gets a folder with the given folder id.
     */
    public final BaseNode getFolder(final ElementKey folderId) {
        final Delivery it = null;
        // A KeyPair built from the folder id alone; the cast fails if the element is not a
        // BaseNode.
        return (BaseNode) getOrCreate(it, new KeyPair(folderId));
    }

    public final LazyItem getFolderPair(final ElementKey folderId, final ElementKey elementId) {
        final Delivery it = null;
        return getOrCreate(it, new KeyPair(folderId, elementId));
    }

    public final LazyItem getEntryPair(final BaseEntry entry,
            final ElementKey elementId) {
        // Only a folder entry is passed on as the delivery; for any other entry the delivery is
        // null.
        final BaseEntry folderEntry = entry.isFolder() ? entry : null;
        return getOrCreate(folderEntry, new KeyPair(entry.getFolderKey(),
                elementId));
    }

    public final Workspace getRootFolder() {
        return this.connection.getRoot().getWorkspace();
    }

    /**
     * Keeps the list order and loads each item; an empty list gives an empty array.
     */
    public static BaseItem[] toNodes(final List<ItemWrapper> children) {
        final BaseItem[] nodes = new BaseItem[children
                .size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = children.get(i)
                    .getOrLoadItem();
        }
        return nodes;
    }

    public final MetaProvider getRootPath() {
        return this.rootPath;
    }

    public final SessionView getBackend() {
        return backend;
    }

    /** The user of this context's session. */
    public final ElementKey getUserId() {
        return backend.getOwnerKey();
    }

    public final Workspace getRootWorkspace() {
        return getRootFolder();
    }

    /** Whether the account holds the devices element (slot 40 of its root), which device access needs. */
    public final boolean canUseDevices() {
        try {
            return getRoot().getGroupRoom().getSlots().getChild((byte) 40) != null;
        } catch (final FlaggedException e) {
            return false;
        }
    }
}
