/*
 * Click handler that shows dialog 14 of the ShareActivity, which the activity's dialog creation
 * builds.
 */
package com.lanladex.android.activity;

import android.view.View;

final class ShowDialogClickListener
    implements android.view.View.OnClickListener
{

    final ShareActivity activity;

    ShowDialogClickListener(ShareActivity shareactivity)
    {
        activity = shareactivity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.showDialog(14);
    }
}
