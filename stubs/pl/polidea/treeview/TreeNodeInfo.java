// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

/**
 * One node of the tree: its id, depth, whether it may have children and whether they are shown.
 * The manager keeps one such record per node; the selected flag is kept by the adapter for
 * highlighting.
 */
public final class TreeNodeInfo<T> {
    private final T id;
    private final T parent;
    private final int level;
    boolean withChildren;
    boolean expanded;
    public boolean selected;

    TreeNodeInfo(T id, T parent, int level, boolean withChildren) {
        this.id = id;
        this.parent = parent;
        this.level = level;
        this.withChildren = withChildren;
    }

    public T getId() {
        return id;
    }

    T getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
