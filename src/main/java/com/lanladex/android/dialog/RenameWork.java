/*
 * Background work behind a rename. It looks up the item by its key bytes, waits for the item and
 * its parent session, and renames the item unless the parent already has a child with the proposed
 * name. A name clash stores a translated error in the shared Bundle and returns REDO. Otherwise
 * the rename takes the path that matches the parent's type, the parent is refreshed, and SUCCESS
 * is returned. Exceptions from the lookup, the waits and the rename propagate to the caller.
 */
package com.lanladex.android.dialog;

import app.access.FileName;
import app.async.AsyncTask2;
import app.event.Stage;
import app.fault.FacadeException;
import app.error.FlaggedException;
import app.io.FolderEntry;
import app.io.RemoteNode;
import app.io.RoofFolder;
import app.resources.Messages;
import task.RenameResult;
import protocol.InvalidFileNameException;
import protocol.QuotaExceededException;
import torrent.Torrent;
import torrent.TorrentSession;

final class RenameWork
    implements AsyncTask2
{
    final RenameConfirmListener confirmListener;

    RenameWork(RenameConfirmListener renameconfirmlistener)
    {
        confirmListener = renameconfirmlistener;
    }

    @Override
    public final Object execute(Object aobj[])
        throws InvalidFileNameException, QuotaExceededException, FacadeException, FlaggedException, InterruptedException
    {
	    byte abyte0[][] = (byte[][])aobj;
        Torrent torrent = confirmListener.renameDialog.getLanladexService().getStorageBackend().lookupBytes(abyte0[0]);
        TorrentSession torrentsession = torrent.getParent();
        torrent.awaitReady(10000);
        torrentsession.awaitReady(10000);
        String s = confirmListener.args.getString("extra.userProposedName");
        FileName filename = FileName.fromString(s);
        RenameResult proposedname;
        if(torrentsession.hasChild(filename))
        {
            // Writes the error into the same Bundle that RenameConfirmListener uses for
            // extra.error, then returns REDO without renaming.
            confirmListener.args.putString("extra.error", Messages.translate("Error.NameExists"));
            proposedname = RenameResult.REDO;
        } else
        {
            // The rename call depends on the folder type. A folder entry with a RemoteNode
            // commits through its folder; a RoofFolder renames directly.
            if((torrentsession instanceof FolderEntry) && (torrent instanceof RemoteNode))
            {
            	// This FolderEntry is app.io.FolderEntry from the imports, not the dialog
            	// package's File subclass.
            	FolderEntry folderSession = (FolderEntry)torrentsession;
                RemoteNode remotenode = (RemoteNode)torrent;
                folderSession.getFolder().performOpen(remotenode.getNative(), new FileName(s), Stage.COMMIT);
            } else
            if(torrentsession instanceof RoofFolder)
            {
                ((RoofFolder)torrentsession).rename(torrent, new FileName(s));
            } else
            {
            	String msg = ((new StringBuilder("could not rename item: ")).append(torrent.getName()).toString());
            	throw new IllegalStateException(msg);
            }
            // Runs after either rename path; the IllegalStateException branch never reaches it.
            torrentsession.refreshAfterChange();
            proposedname = RenameResult.SUCCESS;
        }
        return proposedname;
    }
}
