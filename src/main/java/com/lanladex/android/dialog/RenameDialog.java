/*
 * Hosts the rename flow as two managed dialogs: 22 asks for the new name, and 23 shows progress.
 * onCreate shows the name dialog once, with a Bundle seeded from the intent. onPrepareDialog
 * refreshes the dialog's text, cursor and error from that Bundle each time it appears, and the
 * listeners built in onCreateDialog carry the same Bundle.
 */
package com.lanladex.android.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseActivity;
import keystore.ItemKeyParser;
import task.RenameTask;

public class RenameDialog extends BaseActivity {

    RenameTask renameTask;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        boolean isParent = args.getBoolean("extra.isParent");
        EditText nameField;
        TextView errorView;
        String name;
        int dotPos;
        switch (dialogId) {
        case 22:
            if (args.containsKey("extra.userProposedName")) {
                nameField = dialog.findViewById(R.id.newitemname);
                name = args.getString("extra.userProposedName");
                nameField.setText(name);
                // For files, the cursor lands before the extension: "photo.jpg" gives dotPos 5,
                // just after "photo". ".hidden" gives dotPos 0 and, like folders, puts the cursor
                // at the end.
                if (!isParent && (dotPos = name.lastIndexOf(".")) > 0) {
                    Selection.setSelection(nameField.getText(), dotPos);
                } else {
                    Selection.setSelection(nameField.getText(), nameField.getText().length());
                }
            }

            errorView = dialog.findViewById(R.id.error);
            // Without a stored error the view is hidden, so an old message cannot linger.
            if (args.containsKey("extra.error")) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(args.getString("extra.error"));
            } else {
                errorView.setVisibility(View.GONE);
            }
            break;

        case 23:
            ((ProgressDialog) dialog).setMessage(getString(isParent ? R.string.rename_folder_waiting
                    : R.string.rename_file_waiting));
            break;

        default:
            super.onPrepareDialog(dialogId, dialog, args);
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("extra.configChange", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the saved state so the recreated activity does not open a second name dialog.
        outState.putBoolean("extra.configChange", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start, or a saved state without the flag, shows the name dialog.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("extra.configChange", false)) {
            Bundle args = new Bundle();
            byte[] key = getIntent().getByteArrayExtra("extra.itemUniqueKey");
            args.putByteArray("extra.itemUniqueKey", key);
            // The proposed name starts as the current name.
            args.putString("extra.userProposedName", getIntent().getStringExtra("extra.itemName"));
            args.putString("extra.itemName", getIntent().getStringExtra("extra.itemName"));
            args.putBoolean("extra.isParent", ItemKeyParser.parse(key).getType() != 18); // kind 18 is a file
            showDialog(22, args);
        }
    }

    @Override
    public final void reloadItems() {
        // no-op
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args) {
        Dialog dialog;
        switch (dialogId) {
        case 22:
            ButtonDialog dialogBuilder = new ButtonDialog(this);
            dialogBuilder.setTitle(R.string.menu_list_rename);
            final View layout = getLayoutInflater().inflate(R.layout.rename_dialog, null);
            // The confirm listener gets the inflated layout, to read the name field, together with
            // the shared args.
            dialogBuilder.setConfirmButton(R.string.menu_list_rename, new RenameConfirmListener(this, layout, args));
            dialogBuilder.setCancelButton(android.R.string.cancel, new RenameDismissListener(this));
            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setOnCancelListener(new RenameCancelListener(this));
            dialog = dialogBuilder.show();
            // Keeps the soft keyboard shown while the name dialog is up.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;

        case 23:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setTitle(R.string.menu_list_rename);
            pd.setIndeterminate(true);
            // Back cannot dismiss the progress dialog; only its cancel button, handled by
            // RenameTaskCancelListener, can.
            pd.setCancelable(false);
            pd.setButton2(getString(android.R.string.cancel), new RenameTaskCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(dialogId, args);
            break;
        }
        return dialog;
    }

}
