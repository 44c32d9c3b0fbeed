/*
 * Handles the confirm button of dialog 14 for a single upload: it stores the typed name in the
 * first entry of activity.entries, then either starts the upload and closes the ShareActivity or
 * shows dialog 15.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lanladex.android.R;

import app.access.FileName;
import torrent.TorrentSession;

final class ConfirmUploadListener
    implements android.content.DialogInterface.OnClickListener
{

    final ShareActivity activity;
    final EditText nameField;
    final TorrentSession directory;

    ConfirmUploadListener(ShareActivity shareactivity, EditText edittext, TorrentSession directoryitem)
    {
        activity = shareactivity;
        nameField = edittext;
        directory = directoryitem;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Removing index 0 and appending moves the first entry to the back; with a single entry
        // the list is unchanged.
        UploadEntry uploadentry = activity.entries.remove(0);
        uploadentry.name = nameField.getText().toString();
        activity.entries.add(uploadentry);
        activity.removeDialog(14);
        // The upload starts only for a name that FileName accepts and that the target directory
        // does not already hold; any other name leads to dialog 15.
        if(FileName.isValid(uploadentry.name) && !ShareActivity.nameExists(directory, uploadentry.name))
        {
            ShareActivity.uploadEntry(activity, directory, uploadentry, true);
            Toast.makeText(activity, activity.getString(R.string.share_uploading), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        } else
        {
            activity.showDialog(15);
            return;
        }
    }
}
