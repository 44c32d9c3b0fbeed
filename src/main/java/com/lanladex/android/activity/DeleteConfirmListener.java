package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import app.io.OwnerElementKey;
import app.error.FlaggedException;

import java.io.File;

/**
 * Uploads targetFile into the current item under the name typed in nameText.
 */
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
		// Checked means replace an item of the same name; unchecked means plain upload after a
		// name check.
		boolean checked = checkBox.isChecked();
		String name = nameText.getText().toString();
		boolean doUpload = true;
		if (!checked)
		{
			// An item of the same name already exists: ask before overwriting it
			try
			{
				// If the lookup throws, doUpload stays true and the plain upload goes ahead.
				doUpload = !FragmentedListActivity.hasItemNamed(activity.listFragment.getCurrentParent(),name);
			} catch (FlaggedException e)
			{
			} catch (InterruptedException e) 
			{				
			}
			if (!doUpload) {
				// The overwrite dialog takes over, and this dialog closes without uploading.
				activity.showOverwriteDialog(targetFile);
				dlg.dismiss();
				return;
			}
		}
		if (checked)
		{
			// The owner key uses the account's root key in both positions.
			activity.getLanladexService().getUploadManager()
				.queueUploadIfAbsent(activity.listFragment.getCurrentParent(), targetFile, name, new OwnerElementKey(activity.getLanladexService().getAccount().getBackend().getRootKey(), activity.getLanladexService().getAccount().getBackend().getRootKey()), false);
		} else
		{
			activity.getLanladexService().getUploadManager().queueNamedUpload(activity.listFragment.getCurrentParent(), targetFile, name, new OwnerElementKey(activity.getLanladexService().getAccount().getBackend().getRootKey(), activity.getLanladexService().getAccount().getBackend().getRootKey()), false);
		
		}
		
		dlg.dismiss();
		return;
	}
}
