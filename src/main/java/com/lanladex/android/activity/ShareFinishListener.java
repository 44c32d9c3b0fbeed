/*
 * Click handler that closes the ShareActivity when its view is clicked.
 */
package com.lanladex.android.activity;

import android.view.View;

final class ShareFinishListener implements View.OnClickListener
{
    final ShareActivity activity;

    ShareFinishListener(ShareActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.finish();
    }
}
