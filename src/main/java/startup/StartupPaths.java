/*
 * Settings handed to the runtime at startup, answering path and limit queries from the owning
 * StartupTask's service. Both the data and temp directories are the app's internal files
 * directory, the user name is fixed, and the thread limit is taken from the package version code.
 */
package startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import config.OverrideSettings;

import java.io.File;

/**
 * Hold all the path definitions for the client application and the client platform.
 */
final class StartupPaths extends OverrideSettings {

	final StartupTask startupTask;

	StartupPaths(final StartupTask startupTask, final String... userArgs) {
		super(userArgs);
		this.startupTask = startupTask;
	}

	@Override
	public final File getDataDir() {
		return startupTask.service.getFilesDir();
	}

	@Override
	public final File getTempDir() {
		return startupTask.service.getFilesDir();
	}

	@Override
	public final String getUserName() {
		return "Android";
	}

	@Override
	public final int getMaxThreads() {
		return getVersionCode(startupTask.service);
	}

	private static int getVersionCode(Context context) {
		// Stays -1 when the package manager cannot find the app's own package.
		int versionCode = -1;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

}
