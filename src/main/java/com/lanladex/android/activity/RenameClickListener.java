/*
 * Applies the name typed in dialog 15 to the share entry at a fixed position and can mark it for
 * sharing as a file, then replaces dialog 15 with dialog 14.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

final class RenameClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final ShareActivity activity;
    final int position;
    final EditText nameField;
    final CheckBox shareAsFileBox;

    RenameClickListener(ShareActivity listener, int i, EditText edittext, CheckBox checkbox)
    {
        activity = listener;
        position = i;
        nameField = edittext;
        shareAsFileBox = checkbox;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        UploadEntry uploadentry = activity.entries.remove(position);
        uploadentry.name = nameField.getText().toString();
        // The box can only set shareAsFile; an unchecked box leaves an earlier true value in
        // place.
        if(shareAsFileBox.isChecked())
        {
            uploadentry.shareAsFile = true;
        }
        // Reinserting at the same index keeps the order of entries unchanged.
        activity.entries.add(position, uploadentry);
        activity.removeDialog(15);
        activity.showDialog(14);
    }
}
