/*
 * Attaches named nodes under a folder key, detaches nodes by key, and exposes a FolderIndex.
 */
package app.entity2;

import app.access.ElementKey;
import app.access.FileName;
import app.metadata.FolderIndex;

public interface NodeHandler {

    void attachNode(FileName name, ElementKey folder);

    void detachNode(ElementKey node);

    FolderIndex getStorage();

}
