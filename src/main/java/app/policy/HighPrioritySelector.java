/*
 * Follows a lock walk from a given node to the folder that owns it, and records which kinds of
 * owner need updating so that applyTo can later attach or detach the node. If an unrelated element
 * comes before the node has been seen, findTargets returns the node itself. On the node's own
 * element it returns either a business group's pending node or the result of collectNodes.
 * collectNodes sets the user, folder and password-name state that needsUpdate and applyTo read,
 * and applyTo asserts that collectNodes has marked the selector active.
 */
package app.policy;

import errors.ConnectionError;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;

import app.entity.Element;

import app.entity2.EncryptedFolder;
import app.entity2.LegacyElement;
import app.entity2.NodeAccessor;
import app.entity2.NodeHandler;
import app.entity2.SecureElement;
import app.entity2.VersionedEntry;

import app.journal.JournaledChildren;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import app.transaction.LockSet;

import app.conflict.ItemConflictException;
import app.conflict.ItemRejectedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import lombok.SneakyThrows;
import errors.ElementException;

public class HighPrioritySelector extends TargetFinder {
    private static final Logger log;
    /**
     * True makes applyTo detach the node from each owner kind, false makes it attach the node.
     */
    private final boolean remove;
    private final ElementKey node;
    /**
     * Becomes true once the node has been returned or its element visited; after that, unrelated
     * elements yield null.
     */
    private boolean started;
    /**
     * Set by collectNodes when an update is needed; applyTo asserts it before touching any owner.
     */
    private boolean active;
    private boolean isUser;
    private boolean isFolder;
    /**
     * Set only for a business-group folder, together with ownerNode; when the pending node's
     * element arrives later, it is passed back to collectNodes with this folder.
     */
    private EncryptedFolder owner;
    private ElementKey ownerNode;
    private FileName passwordFolderName;

    public HighPrioritySelector(final ElementKey node, final boolean remove) {
        this.started = false;
        this.active = false;
        this.remove = remove;
        this.node = node;
    }

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) throws ItemRejectedException, ItemConflictException {
        Collection<ElementKey> singleton;
        // Example: with node N, a first call on an unrelated element returns [N]; the call on N's
        // own element then branches by element kind; a later call on the pending node's element
        // goes to collectNodes.
        if (element.getOwner().equals(this.node)) {
            this.started = true;
            if (element instanceof VersionedEntry) {
                this.onEvent((VersionedEntry)element);
                singleton = null;
            }
            else if (element.getOwner().isTypeG()) {
                singleton = null;
            }
            else if (element instanceof EncryptedFolder) {
                if (((EncryptedFolder)element).isBusinessGroup()) {
                    this.ownerNode = ((EncryptedFolder)element).getPendingNode();
                    this.owner = (EncryptedFolder)element;
                    singleton = Collections.singleton(this.ownerNode);
                }
                else {
                    singleton = this.collectNodes((EncryptedFolder)element, null);
                }
            }
            else {
                singleton = null;
            }
        }
        else if (this.ownerNode != null && element.getOwner().equals(this.ownerNode)) {
            singleton = this.collectNodes(this.owner, (JournaledChildren)element);
        }
        else if (!this.started) {
            (singleton = new ArrayList<ElementKey>()).add(this.node);
            this.started = true;
        }
        else {
            singleton = null;
        }
        return singleton;
    }

    @SneakyThrows(ConnectionError.class)
    public Collection<ElementKey> collectNodes(final EncryptedFolder encryptedFolder, final JournaledChildren journaledChildren) throws ItemRejectedException, ItemConflictException {
        // journaledChildren is null when this is called directly from findTargets for a folder
        // that is not a business group.
        assert encryptedFolder.accepts(journaledChildren) : this;
        this.isUser = encryptedFolder.isPublic();
        if (encryptedFolder.getStorageStrict().hasPassword()) {
            // The name of a password folder is captured for its owner. Otherwise it keeps its
            // earlier value.
            this.passwordFolderName = encryptedFolder.getName();
        }
        // A LegacyElement folder, a public folder or a captured password name each make
        // needsUpdate true.
        this.isFolder = encryptedFolder instanceof LegacyElement;
        Collection<ElementKey> emptyList;
        // When no flag is set, an empty list is returned and active keeps its earlier value.
        if (this.needsUpdate()) {
            this.active = true;
            emptyList = Collections.singleton(encryptedFolder.getUser());
        }
        else {
            emptyList = Collections.emptyList();
        }
        return emptyList;
    }

    /**
     * Called for VersionedEntry elements; it does nothing here, and subclasses can override it.
     */
    public void onEvent(final VersionedEntry versionedEntry) throws ItemConflictException {
    }

    @Override
    public LockState lockState(final Element element) {
        // Keys of type 11 are locked as targets; every other key follows the inherited rule.
        return element.getOwner().isType11() ? LockState.TARGET : super.lockState(element);
    }

    private boolean needsUpdate() {
        // passwordFolderName is assigned only in collectNodes and never cleared, so once a
        // password folder has been seen it keeps this true.
        return this.passwordFolderName != null || this.isFolder || this.isUser;
    }

    @SneakyThrows(ElementException.class)
    public final void applyTo(final ElementKey elementKey, final LockSet set) {
        if (this.needsUpdate()) {
            assert this.active;
            // The owner's metadata is read from the lock set by the given key and cast to
            // NodeAccessor, and each flag then applies its own update, so several updates can run
            // in one call.
            final NodeAccessor nodeAccessor = (NodeAccessor)set.getMeta(new KeyPair(elementKey));
            if (this.passwordFolderName != null) {
                if (nodeAccessor instanceof NodeHandler) {
                    final NodeHandler nodeHandler = (NodeHandler)nodeAccessor;
                    if (this.remove) {
                        nodeHandler.detachNode(this.node);
                    }
                    else {
                        nodeHandler.attachNode(this.passwordFolderName, this.node);
                    }
                }
                else {
                    // An owner of the wrong kind is only logged, and the user and folder updates
                    // below still run.
                    HighPrioritySelector.log.warn("@HIGHPRIO owner is not PasswordFolderOwner " + nodeAccessor);
                }
            }
            if (this.isUser) {
                if (nodeAccessor instanceof SecureElement) {
                    final SecureElement secureElement = (SecureElement)nodeAccessor;
                    // The user list is edited on a copy and written back through setUserElements.
                    // Removal loops until every occurrence of the node is gone, and adding skips a
                    // node that is already present, so an add never creates a duplicate.
                    final ArrayList<ElementKey> copyUserElements = secureElement.copyUserElements();
                    if (this.remove) {
                        while (copyUserElements.remove(this.node)) {}
                    }
                    else if (!copyUserElements.contains(this.node)) {
                        copyUserElements.add(this.node);
                    }
                    secureElement.setUserElements(copyUserElements);
                }
                else {
                    HighPrioritySelector.log.warn("@HIGHPRIO owner is not User " + nodeAccessor);
                }
            }
            // Folder membership is changed directly through NodeAccessor, with no type check on
            // the owner.
            if (this.isFolder) {
                if (this.remove) {
                    nodeAccessor.removeNode(this.node);
                }
                else {
                    nodeAccessor.addNode(this.node);
                }
            }
        }
    }

    static {
        log = LoggerFactory.getLogger(HighPrioritySelector.class);
    }
}
