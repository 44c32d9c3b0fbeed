/*
 * Receives app broadcasts for an ActivityDelegate. A problem action makes the host sync with the
 * service, and a blocked-user action passes a message and title to the service's post-login task;
 * both are ignored while the delegate has no service.
 */
package com.lanladex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MessageBroadcastReceiver extends BroadcastReceiver
{

    final ActivityDelegate delegate;

    MessageBroadcastReceiver(ActivityDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.lanladex.android.intent.action.problem") && delegate.getService() != null)
        {
            delegate.host.syncWithService();
        }
        if(intent.getAction().equals("com.lanladex.android.intent.action.blockeduser") && delegate.getService() != null)
        {
            // A missing extra comes back as null and is passed on as null.
            String s = intent.getStringExtra("extra.blockeUserMessage");
            String s1 = intent.getStringExtra("extra.blockeUserTitle");
            delegate.getService().runPostLoginTask(s, s1, delegate.host);
        }
    }
}
