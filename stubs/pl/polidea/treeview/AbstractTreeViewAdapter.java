// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows the visible nodes of a tree state manager as list rows, each indented by its depth. The
 * subclass makes and fills the row content; a row's item is its id as a Long.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 16;

    private final Activity activity;
    private final TreeStateManager<T> manager;
    private boolean collapsible = true;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager) {
        this.activity = activity;
        this.manager = manager;
        manager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                AbstractTreeViewAdapter.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    protected final Activity getActivity() {
        return activity;
    }

    protected final TreeStateManager<T> getManager() {
        return manager;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> node);

    public abstract View updateView(View view, TreeNodeInfo<T> node);

    /** Background of a row; null for none. */
    public Drawable getBackgroundDrawable(TreeNodeInfo<T> node) {
        return null;
    }

    void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public int getCount() {
        return manager.getVisibleCount();
    }

    public T getTreeId(int position) {
        return manager.getVisibleList().get(position);
    }

    /** The node at the list position, or null for a position outside the list. */
    public TreeNodeInfo<T> getTreeNodeInfo(int position) {
        List<T> visible = manager.getVisibleList();
        return position >= 0 && position < visible.size() ? manager.getNodeInfo(visible.get(position)) : null;
    }

    /** The list position of a visible node, or -1. */
    public int getPosition(Object id) {
        return manager.getVisibleList().indexOf(id);
    }

    @Override
    public Object getItem(int position) {
        return Long.valueOf(getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> node = getTreeNodeInfo(position);
        LinearLayout row;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 1) {
            row = (LinearLayout) convertView;
            updateView(row.getChildAt(0), node);
        } else {
            row = new LinearLayout(activity);
            row.addView(getNewChildView(node));
        }
        float density = activity.getResources().getDisplayMetrics().density;
        row.setPadding((int) (node.getLevel() * INDENT_DP * density), 0, 0, 0);
        row.setBackgroundDrawable(getBackgroundDrawable(node));
        return row;
    }

    /** Whether the node shows its children. */
    protected boolean isExpandedNode(Object id) {
        TreeNodeInfo<T> node = manager.getNodeInfo(cast(id));
        return node != null && node.isExpanded();
    }

    /** A click on a node with children opens or closes it. */
    public void handleItemClick(View view, Object id) {
        TreeNodeInfo<T> node = manager.getNodeInfo(cast(id));
        if (node != null && node.isWithChildren()) {
            expandCollapse(id);
        }
    }

    public void expandCollapse(Object id) {
        setExpanded(id, !isExpandedNode(id));
    }

    protected void setExpanded(Object id, boolean expanded) {
        if (expanded) {
            manager.expandDirectChildren(cast(id));
        } else if (collapsible) {
            manager.collapseChildren(cast(id));
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private T cast(Object id) {
        return (T) id;
    }
}
