/*
 * List adapter for FolderSelectionDialog that holds FolderEntry rows in insertion order and draws
 * each one as a text row with an icon. Parent entries show the up icon and the up_to string
 * formatted with the entry's name. Other entries show the folder icon and their plain name.
 */
package com.lanladex.android.dialog;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanladex.android.R;

import java.util.ArrayList;
import java.util.List;

final class FolderListAdapter extends BaseAdapter
{
    final FolderSelectionDialog folderDialog;
    /**
     * Filled through addEntry and emptied by clearEntries; positions in this list are the adapter
     * positions.
     */
    List<FolderEntry> entries;
    LayoutInflater inflater;

    public FolderListAdapter(FolderSelectionDialog dialog)
    {
        super();
        folderDialog = dialog;
        entries = new ArrayList<FolderEntry>();
        inflater = LayoutInflater.from(folderDialog);
    }

    @Override
    public final int getCount()
    {
        return entries.size();
    }

    public final void addEntry(FolderEntry folderentry)
    {
        entries.add(folderentry);
    }

    public final void clearEntries()
    {
        entries.clear();
    }

    @Override
    public final Object getItem(int i)
    {
        return entries.get(i);
    }

    @Override
    public final long getItemId(int i)
    {
        // The id is the position itself.
        return (long)i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        // A fresh row is inflated on every call; the view passed in is not reused.
        view = inflater.inflate(R.layout.folder, viewgroup, false);
        FolderEntry entry = entries.get(i);
        TextView nameView = view.findViewById(R.id.folder_name);
        if (entry.isParentEntry)
        {
            nameView.setCompoundDrawablesWithIntrinsicBounds(folderDialog.folderUpIcon, null, null, null);
            nameView.setText(String.format(folderDialog.getString(R.string.up_to), new Object[] {
                entry.getName()
            }));
        } else
        {
            nameView.setCompoundDrawablesWithIntrinsicBounds(folderDialog.folderIcon, null, null, null);
            nameView.setText(entry.getName());
        }
        // Larger spacing on API level 11 and above
        if (Build.VERSION.SDK_INT >= 11)
        {
            i = 16;
        } else
        {
            i = 8;
        }
        nameView.setCompoundDrawablePadding(i);
        // Horizontal padding is twice the vertical padding: 32 left and right with 16 top and
        // bottom on API 11 and above, otherwise 16 and 8.
        nameView.setPadding(i << 1, i, i << 1, i);
        return view;
    }
}
