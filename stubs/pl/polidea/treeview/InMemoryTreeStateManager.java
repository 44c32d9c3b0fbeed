// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree held in maps. Changes notify the registered observers.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private final Map<T, TreeNodeInfo<T>> nodes = new HashMap<T, TreeNodeInfo<T>>();
    private final Map<T, List<T>> children = new HashMap<T, List<T>>();
    private final List<T> topLevel = new ArrayList<T>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    private TreeNodeInfo<T> node(T id) {
        TreeNodeInfo<T> n = nodes.get(id);
        if (n == null) {
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return n;
    }

    @Override
    public synchronized void addChild(T parent, T child, boolean withChildren) {
        if (nodes.containsKey(child)) {
            return;
        }
        List<T> siblings = childrenOf(parent);
        int level = parent == null ? 0 : node(parent).getLevel() + 1;
        nodes.put(child, new TreeNodeInfo<T>(child, parent, level, withChildren));
        children.put(child, new ArrayList<T>());
        siblings.add(child);
        changed();
    }

    private List<T> childrenOf(T id) {
        if (id == null) {
            return topLevel;
        }
        node(id);
        return children.get(id);
    }

    @Override
    public synchronized void setWithChildren(T id, boolean withChildren) {
        node(id).withChildren = withChildren;
        changed();
    }

    @Override
    public synchronized void removeNodeRecursively(T id) {
        T parent = node(id).getParent();
        removeSubtree(id);
        childrenOf(parent).remove(id);
        changed();
    }

    private void removeSubtree(T id) {
        for (T child : children.get(id)) {
            removeSubtree(child);
        }
        nodes.remove(id);
        children.remove(id);
    }

    /** The node's record, or null for an id that is not in the tree. */
    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        return nodes.get(id);
    }

    @Override
    public synchronized List<T> getChildren(T id) {
        return new ArrayList<T>(childrenOf(id));
    }

    @Override
    public synchronized T getParent(T id) {
        return node(id).getParent();
    }

    @Override
    public synchronized boolean isInTree(T id) {
        return nodes.containsKey(id);
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        node(id).expanded = true;
        changed();
    }

    @Override
    public synchronized void collapseChildren(T id) {
        node(id).expanded = false;
        changed();
    }

    @Override
    public synchronized void expandAncestors(T id) {
        for (T p = node(id).getParent(); p != null; p = node(p).getParent()) {
            node(p).expanded = true;
        }
        changed();
    }

    @Override
    public synchronized void collapseAll() {
        for (TreeNodeInfo<T> n : nodes.values()) {
            n.expanded = false;
        }
        changed();
    }

    @Override
    public synchronized void sortChildren(T id, Comparator<? super T> comparator) {
        Collections.sort(childrenOf(id), comparator);
        changed();
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(topLevel, visible);
        return visible;
    }

    private void addVisible(List<T> ids, List<T> visible) {
        for (T id : ids) {
            visible.add(id);
            if (node(id).expanded) {
                addVisible(children.get(id), visible);
            }
        }
    }

    @Override
    public synchronized int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    private void changed() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    @Override
    public synchronized String toString() {
        return "InMemoryTreeStateManager[nodes=" + nodes.size() + " visible=" + getVisibleCount() + "]";
    }
}
