// Part of the stand-in for the pl.polidea.treeview tree list (no registry serves it), written from
// this app's callers.
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list view for an AbstractTreeViewAdapter; collapsible decides whether open nodes may be
 * closed again.
 */
public class TreeViewList extends ListView {
    private boolean collapsible = true;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (getAdapter() instanceof AbstractTreeViewAdapter) {
            ((AbstractTreeViewAdapter<?>) getAdapter()).setCollapsible(collapsible);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AbstractTreeViewAdapter) {
            ((AbstractTreeViewAdapter<?>) adapter).setCollapsible(collapsible);
        }
    }
}
