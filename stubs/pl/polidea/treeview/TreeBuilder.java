// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

/**
 * Fills a tree state manager: top-level nodes and children of nodes already in the tree.
 */
public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    public void addRoot(T id, boolean withChildren) {
        manager.addChild(null, id, withChildren);
    }

    public void addChild(T parent, T child, boolean withChildren) {
        manager.addChild(parent, child, withChildren);
    }
}
