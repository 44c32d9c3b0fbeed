/*
 * Confirms an upload of targetFile into the list's current parent under the name typed in
 * nameText. With the checkbox ticked, it queues the upload only if absent. Unticked, it first
 * checks whether the current parent already holds an item of that name; if so, it opens the
 * overwrite dialog instead of uploading. A failed lookup shows a connection toast and closes the
 * dialog without queueing anything.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lanladex.android.R;

import app.io.OwnerElementKey;
import app.error.FlaggedException;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	final File targetFile;
	final CheckBox checkBox;
	final EditText nameText;
	
	DeleteConfirmListener(FragmentedListActivity activity, CheckBox checkBox, EditText nameText, File targetFile)
	{
		this.activity = activity;
		this.checkBox = checkBox;
		this.nameText = nameText;
		this.targetFile = targetFile;
	}
	@Override
	public final void onClick(DialogInterface dlg, int button)
	{
		// Both inputs are read up front, before any dialog is dismissed.
		boolean checked = checkBox.isChecked();
		String name = nameText.getText().toString();
		// Starts true, so the ticked path, which skips the name check, goes straight to queueing.
		boolean doUpload = true;
		if (!checked)
		{
			// An item of the same name already exists: ask before overwriting it
			try
			{
				// If the lookup throws, nothing is uploaded: the failure is shown and this dialog closes.
				doUpload = !FragmentedListActivity.hasItemNamed(activity.listFragment.getCurrentParent(),name);
			} catch (FlaggedException e)
			{
				Toast.makeText(activity, activity.getString(R.string.upload_failed_connection), Toast.LENGTH_LONG).show();
				dlg.dismiss();
				return;
			} catch (InterruptedException e) 
			{				
				// Restores the interrupt flag that catching InterruptedException cleared, so code
				// further up can still see it.
				Thread.currentThread().interrupt();
				Toast.makeText(activity, activity.getString(R.string.upload_failed_connection), Toast.LENGTH_LONG).show();
				dlg.dismiss();
				return;
			}
			// Example: typing "a.txt" in a folder that already holds "a.txt" makes doUpload false,
			// so the overwrite dialog opens and nothing is queued here.
			if (!doUpload) {
				activity.showOverwriteDialog(targetFile);
				dlg.dismiss();
				return;
			}
		}
		// Reached when the box is ticked, or when it is unticked and no item of that name exists.
		if (checked)
		{
			// The owner key uses the account's root key in both positions.
			activity.getLanladexService().getUploadManager()
				.queueUploadIfAbsent(activity.listFragment.getCurrentParent(), targetFile, name, new OwnerElementKey(activity.getLanladexService().getAccount().getBackend().getRootKey(), activity.getLanladexService().getAccount().getBackend().getRootKey()), false);
		} else
		{
			// Unticked path: the name check has passed, so the upload is queued under the typed
			// name.
			activity.getLanladexService().getUploadManager().queueNamedUpload(activity.listFragment.getCurrentParent(), targetFile, name, new OwnerElementKey(activity.getLanladexService().getAccount().getBackend().getRootKey(), activity.getLanladexService().getAccount().getBackend().getRootKey()), false);
		
		}
		
		// Every path that gets this far ends by dismissing the dialog.
		dlg.dismiss();
		return;
	}
}
