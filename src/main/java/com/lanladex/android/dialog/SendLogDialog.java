/*
 * Text prompt that asks the user for a message and then collects and submits the device log with
 * it. Confirming stores the message, builds the logcat options and starts a LogCollectTask. That
 * task calls back into showProgressDialog, showMessageDialog and the shared fields here, and
 * cancelling the progress dialog reaches cancelLogTask. The version name and a device description
 * are computed once in the constructor for the report.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.lanladex.android.R;

import java.util.ArrayList;

public final class SendLogDialog extends TextInputDialog
{
    /**
     * Platform line separator, placed by LogCollectTask after each collected log line.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private String[] extraArgs;
    private String bufferName;
    private String logFormat;
    private LogCollectTask logTask;
    ProgressDialog progressDialog;
    String userMessage;
    final String appVersionName;
    final String deviceInfo;

    public SendLogDialog(Context context)
    {
        super(context, R.string.setting_send_log_title, R.string.setting_send_log_message);
        // Set here, so every confirm passes -v time to logcat.
        logFormat = "time";
        appVersionName = getVersionName(context);
        // Gives text of the form "Android <release>, versionCode=<code> (API-Level=<sdk>,
        // Codename=<codename>, Model=<model>)", with versionCode -1 when the package lookup fails.
        deviceInfo = (new StringBuilder("Android ")).append(Build.VERSION.RELEASE).append(", versionCode=").append(getVersionCode(context)).append(" (API-Level=").append(Build.VERSION.SDK_INT).append(", Codename=").append(Build.VERSION.CODENAME).append(", Model=").append(Build.MODEL).append(")").toString();
    }

    private static int getVersionCode(Context context)
    {
        int i;
        try
        {
            i = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
        	// -1 marks a package that could not be found; getVersionName returns "-1" in the same
        	// case.
        	return -1;
        }
        return i;
    }

    private static String getVersionName(Context context)
    {
        String s;
        try
        {
            s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
        	return "-1";
        }
        return s;
    }

    @Override
    public final boolean onInputConfirmed(String s)
    {
        userMessage = s;
        // Extra arguments passed to logcat
        ArrayList arraylist = new ArrayList();
        // With the constructor's format and no buffer or extra arguments, the list is just -v
        // time, so the command becomes logcat -d -v time.
        if(logFormat != null)
        {
            arraylist.add("-v");
            arraylist.add(logFormat);
        }
        if(bufferName != null)
        {
            arraylist.add("-b");
            arraylist.add(bufferName);
        }
        if(extraArgs != null)
        {
            String as[] = extraArgs;
            int i = as.length;
            for(int j = 0; j < i; j++)
            {
                String s1 = as[j];
                arraylist.add(s1);
            }

        }
        // The task is kept so that cancelLogTask can stop it; returning true does not keep the
        // dialog open, because TextInputDialog dismisses it after this call either way.
        logTask = (LogCollectTask)(new LogCollectTask(this)).execute(new ArrayList[] {
            arraylist
        });
        return true;
    }

    @Override
    protected final int getPositiveLabel()
    {
        return R.string.setting_send_log_button;
    }

    final void showMessageDialog(String s)
    {
        (new AlertDialog.Builder(context)).setTitle(context.getString(R.string.app_name)).setMessage(s).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new LogMessageDismissListener(this)).show();
    }

    final void showProgressDialog(String s)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(s);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new LogProgressCancelListener(this));
        progressDialog.show();
    }

    final void cancelLogTask()
    {
        // Only a running task is cancelled and forgotten; a pending or finished task is left as it
        // is.
        if(logTask != null && logTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            logTask.cancel(true);
            logTask = null;
        }
    }
}
