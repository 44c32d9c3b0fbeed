/*
 * Callback for one element requested by ElementFetchHandler; while the queue is not aborting,
 * deleted or marked entries are reported as found, versioned entries and encrypted folders as
 * changed with their members loaded, and each call to errorOccurred or elementArrived releases one
 * slot.
 */
package app.nodes;

import app.access.ElementKey;
import app.access.ElementMetadata;

import app.entity.Element;

import app.entity2.BaseEntry;
import app.entity2.FileNode;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;

import errors.ElementDeletedException;
import errors.ElementException;

import events2.ElementListener;

/**
 * Callbacks whenever a single element has been loaded
 */
final class SingleElementLoadListener implements ElementListener {
    final NodeLoader owner;

    private final ElementKey element;

    SingleElementLoadListener(NodeLoader l, ElementKey el) {
        owner = l;

        element = el;
    }

    @Override
    public final void errorOccurred(ElementException e) {
        if (!owner.queue.isAborting()) {
            // A deleted element is not an error here: it is reported through onElementFound using
            // the requested key.
            if (e instanceof ElementDeletedException) {
                owner.listener.onElementFound(element);
                String message = "Element deleted: " + element.toString();
                NodeLoader.log.debug(message);
            } else {
                NodeLoader.log.error("Could not get " + element.toString(), e);
            }
        }
        
        owner.queue.release();
    }

    @Override
    public final void elementUpdated(Element loaded_) {
    }

    @Override
    public final void elementArrived(Element loaded) {
        if (!owner.queue.isAborting()) {
            String message = "Got " + loaded.toString();
            NodeLoader.log.debug(message);
            // The deleted or marked check comes first, so such an entry is reported as found
            // whatever its type; elements of any other type are only logged before the release.
            if (loaded instanceof BaseEntry 
                    && (((BaseEntry) loaded).isDeleted() || ((BaseEntry) loaded).isMarked())) {
                owner.listener.onElementFound(loaded.getOwner());
            } else if (loaded instanceof VersionedEntry) {
                owner.listener.onNodeChanged((BaseEntry) loaded);
                owner.loadChildren((BaseEntry) loaded);
            } else if (loaded instanceof EncryptedFolder) {
                owner.listener.onNodeChanged((BaseEntry) loaded);
                owner.loadChildren((BaseEntry) loaded);
                // The folder is cast to FileNode to read its child table; a null table adds no
                // children.
                FileNode node = (FileNode) loaded;
                // A folder also reports each child table entry.
                if (node.getChildTable() != null) {
                    for (ElementMetadata p : node.getChildTable().getChildren()) {
                        owner.listener.onChildAdded(p, node);
                    }
                }
            }
        }

        owner.queue.release();
    }
}
