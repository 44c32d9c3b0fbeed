/*
 * Click handler on the start screen that opens CreateAccountActivity for a result with request
 * code 1.
 */
package com.lanladex.android.activity;

import android.content.Intent;
import android.view.View;

final class OpenCreateAccountListener
    implements android.view.View.OnClickListener
{

    final StartActivity activity;

    OpenCreateAccountListener(StartActivity startactivity)
    {
        activity = startactivity;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        // OpenLoginListener also uses request code 1, so StartActivity gets results from both
        // screens under the same code.
        activity.startActivityForResult(intent, 1);
    }
}
