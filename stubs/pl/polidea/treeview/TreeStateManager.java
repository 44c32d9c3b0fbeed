// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.Comparator;
import java.util.List;

/**
 * The nodes of a tree and which of them are expanded. A node is visible when all its ancestors
 * are expanded; getVisibleList lists the visible nodes depth first.
 */
public interface TreeStateManager<T> {

    /** Adds child under parent, or at the top level for a null parent. */
    void addChild(T parent, T child, boolean withChildren);

    void setWithChildren(T id, boolean withChildren);

    void removeNodeRecursively(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    List<T> getChildren(T id);

    T getParent(T id);

    boolean isInTree(T id);

    void expandDirectChildren(T id);

    void collapseChildren(T id);

    /** Expands every ancestor of the node, so that the node is visible. */
    void expandAncestors(T id);

    void collapseAll();

    void sortChildren(T id, Comparator<? super T> comparator);

    List<T> getVisibleList();

    int getVisibleCount();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
