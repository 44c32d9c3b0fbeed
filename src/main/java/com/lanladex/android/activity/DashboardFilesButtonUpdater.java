package com.lanladex.android.activity;

import android.widget.Button;

import com.lanladex.android.R;

import app.codec2.Formats;
import protocol.ConnectionException;
import app.node.ClientContext;

/**
 * Sets the My Files button label, so it must run on the UI thread. The label is the root folder
 * alias if present, else the owner's name, or the plain files label when there is no session.
 */
final class DashboardFilesButtonUpdater implements Runnable {
    DashboardFilesButtonUpdater(DashboardActivity dashboardactivity) {
        activity = dashboardactivity;
    }

    @Override
    public final void run() {
        Button fileButton = (Button) activity.findViewById(R.id.home_btn_myfiles);
        try {
            if (false) {
                throw (ConnectionException) null;
            }
            try {
                if (activity.getLanladexService().hasSession()) {
                    ClientContext c = activity.getLanladexService().getAccount();
                    String s;
                    if (c.getRootFolder().getAlias() != null) {
                        s = c.getRootFolder().getAlias().getValue();
                    } else {
                        if (c.getRootFolder().getOwner() == null) {
                            // A missing owner is turned into ConnectionException, which falls back
                            // to the owner name taken from the session.
                            throw new ConnectionException();
                        }
                        s = c.getRootFolder().getOwner().getName();
                    }
                    fileButton.setText(Formats.ellipsize(s));
                } else {
                    fileButton.setText(R.string.files);
                }
            } catch (ConnectionException connectionexception) {
                // fall back to the name taken from the current session
                fileButton.setText(Formats.ellipsize(activity.getLanladexService().getSession().item.getFolder().getOwner().getOwner().getName()));
            }
        } catch (ConnectionException connectionexception) {
            // Reached only when the session fallback itself throws ConnectionException.
            fileButton.setText(R.string.files);
        }
    }

    private final DashboardActivity activity;
}
