/*
 * Dialog button handler that drops the share entry at a fixed position, then closes dialog 15 and
 * shows dialog 14.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveItemListener
    implements android.content.DialogInterface.OnClickListener
{
    final ShareActivity activity;
    // Position of the entry in the share list
    final int position;

    RemoveItemListener(ShareActivity shareactivity, int i)
    {
        activity = shareactivity;
        position = i;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // position must be a valid index into entries, or remove throws; later entries move down
        // by one.
        activity.entries.remove(position);
        activity.removeDialog(15);
        activity.showDialog(14);
    }
}
