/*
 * Runs a folder-creation flow as an activity made only of managed dialogs: a name-input dialog (id
 * 5) and a progress dialog (id 6) that the back key cannot close. onCreate opens the name dialog
 * only on a fresh start, passing it the parent name and item key from the launching intent. On a
 * recreation, the saved "extra.configChange" flag stops this, because the activity restores its
 * managed dialogs itself. onCreateDialog builds each dialog once per id, while onPrepareDialog
 * refreshes it from the bundle of every showDialog call. A proposed name, an error text or a
 * progress message from a later showDialog call therefore appears without a rebuild. Button and
 * cancel actions go to listener objects that receive this activity.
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

import task.DialogTask;

public class CreateFolderDialog extends BaseActivity {
    DialogTask folderNameLoader;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The flag is set on every save so onCreate can tell a recreation from a first launch;
        // without it a rotation would open the name dialog again on top of the restored one.
        savedInstanceState.putBoolean("extra.configChange",
                true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null
                || !savedInstanceState.getBoolean(
                "extra.configChange",
                false)) {
            // Only the two extras the dialogs need are copied; this bundle is what onCreateDialog
            // and onPrepareDialog receive for id 5.
            Bundle parameters = new Bundle();
            parameters.putString(
                    "extra.parentName",
                    getIntent()
                            .getStringExtra(
                                    "extra.parentName"));
            parameters
                    .putByteArray(
                            "extra.itemUniqueKey",
                            getIntent()
                                    .getByteArrayExtra(
                                            "extra.itemUniqueKey"));
            showDialog(5,
                    parameters);
        }

    }

    @Override
    public final void syncWithService() {

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog,
                                   Bundle parameters) {
        switch (id) {
            // folder name input
            case 5:
                // Present only when a caller re-shows the dialog with a name; the text is put back
                // and the cursor placed at its end, so a name "Photos" leaves the cursor at index
                // 6.
                if (parameters
                        .containsKey("extra.userProposedName")) {
                    EditText editText = dialog
                            .findViewById(R.id.newfoldername);
                    editText.setText(parameters
                            .getString("extra.userProposedName"));
                    Selection.setSelection(editText.getText(),
                            editText.getText().length());
                }
                TextView errorText = dialog
                        .findViewById(R.id.error);
                // The error line is hidden whenever the bundle lacks "extra.error", so a message
                // from an earlier showing of the same dialog instance does not linger.
                if (parameters.containsKey("extra.error")) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(parameters
                            .getString("extra.error"));
                } else {
                    errorText.setVisibility(View.GONE);
                }
                break;
            // folder creation progress
            case 6:
                ((ProgressDialog) dialog).setMessage(String.format(
                        getString(R.string.create_folder_wait),
                        parameters.getString("extra.userProposedName")));
                break;
            default:
                // Ids other than 5 and 6 go to the base activity's handling.
                super.onPrepareDialog(id, dialog, parameters);
        }

    }

    @Override
    public Dialog onCreateDialog(int id, Bundle parameters) {
        Dialog dialog;
        // Runs once per id; the bundle here is the one from the first showDialog of that id, and
        // listeners built from it keep that bundle for the dialog's lifetime.
        switch (id) {
            case 5:
                dialog = buildFolderNameDialog(parameters);
                break;
            case 6:
                dialog = buildFolderProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Indeterminate and not cancelable by back, so the cancel button (setButton2 fills the
     * negative slot) is the only way out; its listener gets this activity.
     */
    private Dialog buildFolderProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.menu_folder));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton2(getString(android.R.string.cancel),
                new CreateFolderNegativeListener(this));
        return dialog;
    }

    /**
     * The OK listener receives the inflated view and the bundle, so it can read the typed name
     * together with the parent data.
     */
    private Dialog buildFolderNameDialog(Bundle parameters) {
        Dialog dialog;
        ButtonDialog builder = new ButtonDialog(
                this);
        builder.setTitle(String.format(
                getString(R.string.new_folder_with_parent),
                parameters
                        .getString("extra.parentName")));
        View dialogView = getLayoutInflater().inflate(
                R.layout.create_folder_dialog,
                null);
        ((TextView) dialogView.findViewById(R.id.text))
                .setText(R.string.create_folder_specify_name);
        builder.setConfirmButton(
                android.R.string.ok,
                new CreateFolderOkListener(
                        this,
                        dialogView,
                        parameters));
        builder.setDismissButton(
                android.R.string.cancel,
                new CreateFolderCloseListener(this));
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new CreateFolderCancelListener(
                this));
        // show() displays the dialog right here, before it is handed back to the managed-dialog
        // code.
        dialog = builder.show();
        // Asks for the soft keyboard whenever the dialog window gains focus, so the name can be
        // typed at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

}
