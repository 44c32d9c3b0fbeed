/*
 * Exit button handler that dismisses the dialog, finishes the delegate's host activity and then
 * ends the process.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class ExitClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final ActivityDelegate delegate;

    ExitClickListener(ActivityDelegate activitydelegate)
    {
        delegate = activitydelegate;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        delegate.host.getActivity().finish();
        // System.exit stops the whole process, so every other component running in it ends too.
        System.exit(0);
    }
}
