// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it).
package pl.polidea.treeview;

/** Thrown for an id that is not a node of the tree. */
public class NodeNotInTreeException extends RuntimeException {
    public NodeNotInTreeException(String id) {
        super("Node not in tree: " + id);
    }
}
