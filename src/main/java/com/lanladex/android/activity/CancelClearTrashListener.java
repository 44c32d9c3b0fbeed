/*
 * Dialog button handler that cancels a running clear-trash task, if there is one, and clears the
 * activity's reference to it.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class CancelClearTrashListener implements DialogInterface.OnClickListener 
    {
        final FragmentedListActivity activity;
        
        CancelClearTrashListener(FragmentedListActivity activity) 
        {
            this.activity = activity;
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            if (activity.clearTrashTask != null)
            {
                activity.clearTrashTask.cancel(true);
                // Clearing the field after cancel(true) means a second click finds null and does
                // nothing.
                activity.clearTrashTask = null;
            }
        }
    }
