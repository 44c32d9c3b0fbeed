package com.lanladex.android.activity;

import app.access.FileName;
import app.error.FlaggedException;
import app.io.RemoteNode;
import app.item.Workspace;
import app.resources.Messages;
import protocol.InvalidNameException2;
import torrent.TorrentSession;

/**
 * Creates four default folders, with translated names, in the root workspace.
 */
final class DefaultUserFoldersRunnable
implements
	Runnable
{
	final DashboardActivity activity;
	
	DefaultUserFoldersRunnable(final DashboardActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		try
		{
			Workspace workspace = this.activity.getLanladexService().getAccount().getRootWorkspace();
			TorrentSession root = RemoteNode.wrapFolder(workspace);
			// Stops at the first failure, and folders created before it remain. If the music
			// folder fails, photos and videos exist but documents is never created.
			root.createFolder(new FileName(Messages.translate("DefaultUser.photos")));
			root.createFolder(new FileName(Messages.translate("DefaultUser.videos")));
			root.createFolder(new FileName(Messages.translate("DefaultUser.music")));
			root.createFolder(new FileName(Messages.translate("DefaultUser.documents")));
		}
		catch (final InvalidNameException2 | FlaggedException e)
		{
			// ignore
		}
	}//run()
	
}//DefaultUserFoldersRunnable
