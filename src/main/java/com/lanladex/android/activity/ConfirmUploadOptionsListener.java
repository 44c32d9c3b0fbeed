/*
 * Handles the confirm button of dialog 15: it stores the typed name in the first share entry,
 * moves that entry to the end of the list and checks the name. A rejected name shows dialog 15
 * again. An accepted name starts either a normal upload or a file upload, shows a toast and closes
 * the ShareActivity.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lanladex.android.R;

import app.access.FileName;
import torrent.TorrentSession;

/**
 * Listener that checks the entered name and upload option and starts the upload
 */

final class ConfirmUploadOptionsListener
    implements android.content.DialogInterface.OnClickListener
{

    final ShareActivity activity;
    final EditText nameField;
    final TorrentSession directory;
    final CheckBox shareAsFileBox;
    /**
     * When true, the checkbox cannot switch the upload to uploadAsFile.
     */
    final boolean alwaysAsFile;

    ConfirmUploadOptionsListener(ShareActivity shareactivity, EditText edittext, TorrentSession directoryitem, CheckBox checkbox, boolean flag)
    {
        activity = shareactivity;
        nameField = edittext;
        directory = directoryitem;
        shareAsFileBox = checkbox;
        alwaysAsFile = flag;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        UploadEntry uploadentry = activity.entries.remove(0);
        uploadentry.name = nameField.getText().toString();
        activity.entries.add(uploadentry);
        // Dialog 15 is removed before it may be shown again, so the next showDialog builds it with
        // fresh contents.
        activity.removeDialog(15);
        // && binds tighter than ||, so dialog 15 reappears for an invalid name, or for a name
        // already present when the share-as-file box is unchecked; a valid, present name with the
        // box checked goes on to upload.
        if(!FileName.isValid(uploadentry.name) || ShareActivity.nameExists(directory, uploadentry.name) && !shareAsFileBox.isChecked())
        {
            activity.showDialog(15);
            return;
        }
        // Only alwaysAsFile false together with a checked box calls uploadAsFile; every other
        // combination calls uploadEntry, with overwrite true in both cases.
        if(alwaysAsFile || !shareAsFileBox.isChecked())
        {
            ShareActivity.uploadEntry(activity, directory, uploadentry, true);
        } else
        {
            ShareActivity.uploadAsFile(activity, directory, uploadentry, true);
        }
        Toast.makeText(activity, activity.getString(R.string.share_uploading), Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
