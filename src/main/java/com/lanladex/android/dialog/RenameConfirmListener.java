/*
 * Confirm handler for the rename prompt that checks the typed name and then either reports an
 * error or starts the rename. It reads the original name and the parent flag from the shared
 * Bundle and stores the proposal under extra.userProposedName. On failure it puts the message
 * under extra.error and shows dialog 22 again. A valid, changed name starts a RenameTask with
 * request code 23, and its RenameWork reads the same Bundle.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.access.FileName;
import app.access.MessageSeverity;
import app.resources.Messages;
import task.RenameTask;
import validation.FolderNameValidator;
import validation.ValidationResult;

import com.lanladex.android.R;

final class RenameConfirmListener implements android.content.DialogInterface.OnClickListener
{
    final RenameDialog renameDialog;
    final View view;
    final Bundle args;

    RenameConfirmListener(RenameDialog renamedialog, View view1, Bundle bundle)
    {
        renameDialog = renamedialog;
        view = view1;
        args = bundle;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        EditText edittext;
        String s;
        String s1;
        boolean flag;
        ValidationResult validationresult;
        edittext = view.findViewById(R.id.newitemname);
        s = edittext.getText().toString();
        flag = args.getBoolean("extra.isParent");
        s1 = args.getString("extra.itemName");
        // Parent items are compared with the old name before validation and are checked with
        // FolderNameValidator. Other items are checked with FileName.isValid first, so an
        // unchanged but invalid name still gives an error.
        if(flag)
        {
            if(s1.equals(s))
            {
                renameDialog.finish();
                return;
            }
            if(s.length() == 0)
            {
                // An empty entry puts the old name back into the field before the error is shown.
                edittext.setText(s1);
                validationresult = new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderEmpty"));
            } else
            {
                validationresult = FolderNameValidator.validate(s);
            }
        } else
        if(!FileName.isValid(s))
        {
            if(s.length() == 0)
            {
                edittext.setText(s1);
                validationresult = new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.LanladexFolderEmpty"));
            } else
            if(s.length() > 1024)
            {
                // Reached only after FileName.isValid failed: a failing name of 1025 characters
                // gets the message with the limit 1024, and shorter invalid names get the generic
                // message.
                validationresult = new ValidationResult(MessageSeverity.ERROR, String.format(renameDialog.getString(R.string.rename_invalid_file_name_length), new Object[] {
                    Integer.valueOf(1024)
                }));
            } else
            {
                validationresult = new ValidationResult(MessageSeverity.ERROR, Messages.translate("InsertSupport.filename.false", new Object[] {
                    s
                }));
            }
        } else
        if(s1.equals(s))
        {
            renameDialog.finish();
            return;
        } else
        {
            validationresult = new ValidationResult(MessageSeverity.VALID);
        }
        args.putString("extra.userProposedName", s);
        if(validationresult.getStatus() != MessageSeverity.VALID)
        {
            args.putString("extra.error", validationresult.getMessage());
            renameDialog.showDialog(22, args);
        } else
        {
            // The error dialog is closed and the old error removed before the task reuses the
            // Bundle.
            renameDialog.dismissDialog(22);
            args.remove("extra.error");
            renameDialog.renameTask = new RenameTask(renameDialog, args, new RenameWork(this));
            renameDialog.renameTask.setRequestCode(23);
            byte abyte0[] = args.getByteArray("extra.itemUniqueKey");
            // Only the item's unique key is passed, as a single byte array wrapped in byte[][].
            renameDialog.renameTask.execute(new byte[][] {
                abyte0
            });
            return;
        }
    }
}
