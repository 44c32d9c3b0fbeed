/*
 * Background task that creates a subfolder in a storage session identified by key bytes and
 * reports the outcome as a ValidationResult. runInBackground casts its parameters to byte[][] and
 * passes them to createFolder. createFolder waits for the session, turns a duplicate or invalid
 * name into a translated error, and otherwise creates the folder and refreshes the session.
 */
package com.lanladex.android.dialog;

import android.content.Context;
import android.os.Bundle;

import app.access.FileName;
import app.access.MessageSeverity;
import app.error.FlaggedException;
import app.resources.Messages;
import task.DialogTask;
import protocol.InvalidFileNameException;
import torrent.TorrentSession;
import validation.ValidationResult;

import com.lanladex.android.R;

final class CreateFolderTask extends DialogTask
{
    /**
     * Listener that started the task; its dialog supplies the service and the localized strings.
     */
    final CreateFolderOkListener createDialog;
    final String folderName;

    CreateFolderTask(CreateFolderOkListener createfolderoklistener, Context context, Bundle bundle, String s)
    {
        super(context, bundle);
        createDialog = createfolderoklistener;
        folderName = s;
    }

    private ValidationResult createFolder(byte abyte0[][])
        throws InvalidFileNameException, FlaggedException, InterruptedException
    {
    	TorrentSession session;
        Object obj;
        // Only the first key is used. This lookup is outside the try, so its exceptions propagate,
        // and the cast expects the key to name a TorrentSession.
        session = (TorrentSession)createDialog.dialog.getLanladexService().getStorageBackend().lookupBytes(abyte0[0]);
        try
        {
            session.awaitReady(10000);
            // FileName.fromString can throw InvalidFileNameException, which is caught below and
            // reported with the invalid-name message that lists FileName.separators.
            if(session.hasChild(FileName.fromString(folderName)))
            {
                obj = new ValidationResult(MessageSeverity.ERROR, String.format(createDialog.dialog.getString(R.string.create_folder_failed_duplicate_name), new Object[] {
                    folderName
                }));
                return ((ValidationResult) (obj));
            }
        }
        catch(FlaggedException flaggedexception) {
        	// A FlaggedException from waiting or from the child check becomes a generic failure
        	// result instead of an exception.
        	obj = new ValidationResult(MessageSeverity.ERROR, createDialog.dialog.getString(R.string.folder_create_failed));
        	return ((ValidationResult) (obj));
        }
        catch(InvalidFileNameException invalidnameexception) {
        	obj = new ValidationResult(MessageSeverity.ERROR, Messages.translate("CreateSynchronizationDialog.FolderNameInvalid", new Object[] {
	            folderName, FileName.separators
	        }));
        	return ((ValidationResult) (obj));
        }
        // Exceptions from createFolder or refreshAfterChange are not caught here and propagate out of
        // runInBackground.
        session.createFolder(new FileName(folderName));
        session.refreshAfterChange();
        obj = new ValidationResult(MessageSeverity.VALID);
        return ((ValidationResult) (obj));
    }

    @Override
    protected final Object runInBackground(Object aobj[])
        throws InvalidFileNameException, FlaggedException, InterruptedException
    {
        return createFolder((byte[][])aobj);
    }
}
