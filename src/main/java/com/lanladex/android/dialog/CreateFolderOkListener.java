/*
 * Handles the confirm button of the create-folder dialog. It reads the typed name and validates
 * it, then either re-shows dialog 5 with the error or starts a background task that creates the
 * folder. The Bundle is shared with the dialog, so values written here reach the next preparation
 * of that dialog.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.access.MessageSeverity;
import com.lanladex.android.R;
import validation.FolderNameValidator;
import validation.ValidationResult;

final class CreateFolderOkListener implements DialogInterface.OnClickListener {

    final CreateFolderDialog dialog;
    final View view;
    final Bundle args;

    CreateFolderOkListener(CreateFolderDialog dd, View layout, Bundle args) {
        this.dialog = dd;
        this.view = layout;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        EditText name = view.findViewById(R.id.newfoldername);
        String proposedTitle = name.getText().toString();
        // Stored before validation so that a re-shown dialog keeps the user's text.
        args.putString("extra.userProposedName", proposedTitle);
        ValidationResult result = FolderNameValidator.validate(proposedTitle);
        if (result.getStatus() != MessageSeverity.VALID) {
            args.putString("extra.error", result.getMessage());
            this.dialog.showDialog(5, args);
        } else {
            this.dialog.dismissDialog(5);
            // Cleared so that a later re-show of dialog 5 does not display a stale error.
            args.remove("extra.error");
            this.dialog.folderNameLoader = new CreateFolderTask(this, this.dialog, args, proposedTitle);
            this.dialog.folderNameLoader.showProgressDialog(6);
            // The parent item's key is the task's only input.
            this.dialog.folderNameLoader.execute(new byte[][]{args.getByteArray("extra.itemUniqueKey")});
        }
    }
}
