/*
 * Opens four standard folders, named by translated strings, in the account's root workspace. All
 * four calls share one try block, so a failure on one path skips the paths after it. Errors are
 * dropped, and an interrupt is restored on the thread.
 */
package com.lanladex.android.activity;

import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import app.item.Workspace;
import app.resources.Messages;
import protocol.InvalidFileNameException;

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
			workspace.openPath(Messages.translate("DefaultUser.photos"));
			workspace.openPath(Messages.translate("DefaultUser.videos"));
			workspace.openPath(Messages.translate("DefaultUser.music"));
			workspace.openPath(Messages.translate("DefaultUser.documents"));
		}
		catch (final FlaggedException | InvalidFileNameException | FacadeBaseException e)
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
