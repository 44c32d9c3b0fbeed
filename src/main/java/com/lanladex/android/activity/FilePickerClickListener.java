/*
 * Handles a pick in the file-source dialog. It looks up the chosen index in mimeTypes and starts a
 * matching GET_CONTENT picker for a result. A non-null type opens a picker for that type with
 * request code 3. A null entry opens a chooser over file pickers with request code 2. If no app
 * can handle the request, it shows an explanatory alert instead.
 */
package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanladex.android.R;

final class FilePickerClickListener implements
    android.content.DialogInterface.OnClickListener {
    final FragmentedListActivity activity;
    /**
     * One entry per dialog item, indexed by the clicked position, so the index must be within the
     * array. A null entry selects the generic file chooser.
     */
    final String[] mimeTypes;

    FilePickerClickListener(FragmentedListActivity fragmentedlistactivity,
            String[] as) {
        super();
        this.activity = fragmentedlistactivity;
        this.mimeTypes = as;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (mimeTypes[i] != null) {
            Intent intent = new Intent();
            // CLEAR_WHEN_TASK_RESET drops the picker from the task if the task is later reset from
            // the launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            intent.setType(mimeTypes[i]);
            intent.setAction("android.intent.action.GET_CONTENT");
            // Checked before starting, so a missing handler leads to the no-media-manager alert
            // rather than a failed start.
            if (activity.isIntentAvailable(intent)) {
                activity.startActivityForResult(intent, 3);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.no_media_manager_title);

                builder.setMessage(R.string.no_media_manager).setPositiveButton(
                        0x104000a, null);

                builder.show();
            }
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");

            intent.setType("file/*");
            // Zero matching activities throws ActivityNotFoundException on purpose, so the same
            // catch handles both this case and a failed start.
            if (activity.getPackageManager().queryIntentActivities(intent,
                    0x10000).size() <= 0)
                throw new ActivityNotFoundException();

            Intent chooseintent = Intent.createChooser(intent, activity
                    .getString(R.string.choose_file));

            chooseintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Request code 2 lets the activity's result handler tell a generic file pick from a
            // typed pick, which uses code 3.
            activity.startActivityForResult(chooseintent, 2);
        } catch (ActivityNotFoundException activitynotfoundexception) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.no_file_manager_title);

            builder.setMessage(R.string.no_file_manager).setPositiveButton(0x104000a,
                    null);

            builder.show();
        }
    }
}
