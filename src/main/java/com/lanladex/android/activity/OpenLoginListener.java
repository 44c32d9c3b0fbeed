/*
 * Click handler on the start screen that opens LoginActivity for a result with request code 1.
 */
package com.lanladex.android.activity;

import android.content.Intent;
import android.view.View;

final class OpenLoginListener
    implements android.view.View.OnClickListener
{

    final StartActivity activity;

    OpenLoginListener(StartActivity startactivity)
    {
        activity = startactivity;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent(activity, LoginActivity.class);
        // Marks that the login screen was opened from StartActivity.
        intent.putExtra("extra.fromStartActivity", true);
        activity.startActivityForResult(intent, 1);
    }
}
