/*
 * Installs itself as the default uncaught exception handler and keeps the previous one for
 * delegation. On a crash it looks down the cause chain for a FileException. If free space is low
 * it shows a disk-full toast; otherwise, if external storage is not mounted, it shows a no-storage
 * toast. Any other throwable is reported together with the version name and device string computed
 * at construction. Toasts are shown on a ToastThread, which prepares its own Looper.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Environment;
import android.os.StatFs;

import app.solrira.FileException;
import app.report.ErrorReporter;
import app.report.model.BuildProblemReport;
import protocol.InvalidStateException;

import com.lanladex.android.R;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Package-private because ToastThread reads it to build the toast.
	 */
	final Context context;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String versionName;
	private final String deviceInfo;
	
	
	public CrashHandler( final Context context  ) {
		this.context = context;
		// This must be read before the setDefault call at the end of the constructor, or the
		// handler would capture itself and delegate to itself.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.versionName = getVersionName( context );
		this.deviceInfo = "Android "+ VERSION.RELEASE +", versionCode="+ getVersionCode(context) +" (API-Level="+ VERSION.SDK_INT +", Codename="+ VERSION.CODENAME +", Model="+ Build.MODEL +")";
		Thread.setDefaultUncaughtExceptionHandler( this );
	}
	
	private static int getVersionCode( final Context context ) {
		// Stays -1 when the package lookup throws NameNotFoundException.
		int version = -1;
		try {
		     final PackageManager manager = context.getPackageManager();
		     final PackageInfo packageInfo = manager.getPackageInfo( context.getApplicationInfo().packageName, 0 );
		     version = packageInfo.versionCode;
		} catch (NameNotFoundException e) {/*ignore*/}
		return version;
	}
	
	private static String getVersionName( final Context context ) {
		String version = "-1";
		try {
		     final PackageManager manager = context.getPackageManager();
		     final PackageInfo packageInfo = manager.getPackageInfo( context.getPackageName(), 0 );
		     version = packageInfo.versionName;
		} catch (NameNotFoundException e) {/*ignore*/}
		return version;
	}
	
	@Override
	public final void uncaughtException(final Thread t, final Throwable e) {
		
		// Both storage branches only toast: the throwable is neither reported nor passed to the
		// previous handler. Disk space is tested first, so low space wins even when storage is
		// also unmounted.
		if (diskSpaceLow(e)) {
			showToast(context.getString(R.string.error_disk_full));
		} else if (isStorageUnavailable(e)) {
			showToast(context.getString(R.string.error_no_sdcard));
		} else {
			new ErrorReporter().report( 
					new BuildProblemReport( e,  this.versionName, this.deviceInfo ) );
			// With a previous handler, an InvalidStateException's message is toasted before
			// delegating. Without a previous handler, a generic crash toast is shown instead.
			if ( this.defaultHandler != null ) {
				if( e instanceof InvalidStateException ) {
					showToast( e.getMessage() );
				}
				this.defaultHandler.uncaughtException(t, e);
			} else {
				showToast( context.getString(R.string.crash_toast_text) );
			}
		}
	}
	
	/**
	 * Walks the cause chain, and the first FileException decides. Low means external free space
	 * below 10 MiB (10485760 bytes) or data partition free space below 6 MiB. The cast to long before
	 * multiplying keeps block count times block size from overflowing int.
	 */
	private static boolean diskSpaceLow( Throwable e ) {
		while (e != null) {
			if (e instanceof FileException) {
				final StatFs extStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				final long free = (long) extStat.getAvailableBlocks() * extStat.getBlockSize();
				if (free < 10 * 1024 * 1024) {
					return true;
				}
				final StatFs intStat = new StatFs(Environment.getDataDirectory().getPath());
				final long freeInternal = (long) intStat.getAvailableBlocks() * intStat.getBlockSize();
				if (freeInternal < 6 * 1024 * 1024) {
					return true;
				}
				return false;
			}
			e = e.getCause();
		}
		return false;
	}
	
	/**
	 * Only the first FileException in the cause chain counts. Any external storage state other
	 * than MEDIA_MOUNTED returns true, including MEDIA_MOUNTED_READ_ONLY.
	 */
	private static boolean isStorageUnavailable( Throwable e ) {
		while (e != null) {
			if (e instanceof FileException) {
				if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
					return true;
				}
				return false;
			}
			e = e.getCause();
		}
		return false;
	}
	
	/**
	 * Starts the thread and returns without waiting for the toast to appear.
	 */
	private void showToast( final String message ) {
		new ToastThread( this, message ).start();
	}

}
