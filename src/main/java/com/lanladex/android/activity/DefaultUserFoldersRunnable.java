package com.lanladex.android.activity;

import app.fault.FacadeBaseException;
import app.item.Workspace;
import app.resources.Messages;
import protocol.ConnectionException;
import protocol.InvalidNameException2;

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
			activity.getLanladexService().getAccount().getRootWorkspace();
			
			Workspace workspace = this.activity.getLanladexService().getAccount().getRootWorkspace();
			// Stops at the first failure, and folders created before it remain. If the music
			// folder fails, photos and videos exist but documents is never created.
			workspace.createFolder(Messages.translate("DefaultUser.photos"));
			workspace.createFolder(Messages.translate("DefaultUser.videos"));
			workspace.createFolder(Messages.translate("DefaultUser.music"));
			workspace.createFolder(Messages.translate("DefaultUser.documents"));
		}
		catch (final ConnectionException | InvalidNameException2 | FacadeBaseException e)
		{
			// ignore
		}
		catch (final InterruptedException e)
		{
			//save interrupted state
			Thread.currentThread().interrupt();
		}
	}//run()
	
}//DefaultUserFoldersRunnable
