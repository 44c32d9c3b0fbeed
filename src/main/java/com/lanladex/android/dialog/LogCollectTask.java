/*
 * AsyncTask that gathers the device log for SendLogDialog and submits it as a problem report.
 * onPreExecute shows the progress dialog. doInBackground runs logcat with the dump flag plus any
 * extra arguments and reads its output into a StringBuilder. onPostExecute, back on the main
 * thread, trims that text, dismisses the progress dialog and sends the report with the user's
 * message. When no log text was read it sends the message alone if there is one, and it tells the
 * user the outcome through a toast or a message dialog.
 */
package com.lanladex.android.dialog;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.report.ErrorReporter;
import app.report.model.BuildProblemReport;

import com.lanladex.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class LogCollectTask extends AsyncTask
{
	final SendLogDialog sendLogDialog;

    LogCollectTask(SendLogDialog sendlogdialog)
    {
        super();
        sendLogDialog = sendlogdialog;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        ArrayList aarraylist[] = (ArrayList[])aobj;
        StringBuilder stringbuilder;
        stringbuilder = new StringBuilder();
        try
        {
            ArrayList arraylist = new ArrayList();
            arraylist.add("logcat");
            arraylist.add("-d");
            // Only the first list is used; a null or empty parameter array runs plain logcat -d.
            ArrayList extraArgs = aarraylist != null && aarraylist.length > 0 ? aarraylist[0] : null;
            if(extraArgs != null)
                arraylist.addAll(extraArgs);
            Process process = Runtime.getRuntime().exec((String[])arraylist.toArray(new String[0]));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try
            {
            // Each line is appended with LINE_SEPARATOR; readLine returns null at the end of the
            // output, and the text collected so far is then returned.
            do
            {
                String s = reader.readLine();
                if(s != null)
                {
                    stringbuilder.append(s);
                    stringbuilder.append(SendLogDialog.LINE_SEPARATOR);
                } else
                {
                	return stringbuilder;
                }
            } while(true);
            } finally
            {
                // Runs on every exit from the read loop, including an IOException, so the logcat
                // process is destroyed and the reader closed.
                process.destroy();
                reader.close();
            }
        } catch (IOException e) {
            Log.e("lanladex.SendLogDialog", "CollectLogTask.doInBackground failed", e);
        }
        // After an IOException the partial text is returned; it may be empty, and an empty text
        // takes the no-log branch in onPostExecute.
        return stringbuilder;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        StringBuilder stringbuilder = (StringBuilder)obj;
        if(obj != null && stringbuilder.length() > 0)
        {
        	// Keep only the last 500000 characters of the log
        	int i = Math.max(stringbuilder.length() - 0x7a120, 0);
        	// For a 600000-character log, i is 100000 and the first 100000 characters are deleted,
        	// which keeps the newest part.
        	if(i > 0)
            {
                stringbuilder.delete(0, i);
            }
        	
            if(sendLogDialog.progressDialog != null && sendLogDialog.progressDialog.isShowing())
            {
                sendLogDialog.progressDialog.dismiss();
                sendLogDialog.progressDialog = null;
            }
            
            ErrorReporter errorreporter = new ErrorReporter();
            try
            {
                // The report body is "UserMessage: " followed by the message, a blank line and the
                // trimmed log; any Throwable while building or sending it leads to the failure
                // dialog instead of the toast.
                errorreporter.reportIfAllowed(new BuildProblemReport("Android Sent Log", (new StringBuilder("UserMessage: ")).append(sendLogDialog.userMessage).append("\n\n").append(stringbuilder.toString()).toString(), sendLogDialog.appVersionName, sendLogDialog.deviceInfo));
                Toast.makeText(sendLogDialog.getDialogContext(), R.string.log_successfully_send, Toast.LENGTH_LONG).show();
            }
            catch(Throwable throwable)
            {
            	String s = "could not send log";
                Log.e("lanladex.SendLogDialog", s, throwable);
                sendLogDialog.showMessageDialog(sendLogDialog.getDialogContext().getString(R.string.log_failed_send));
                return;
            }
        } else
        {
        	if(sendLogDialog.progressDialog != null && sendLogDialog.progressDialog.isShowing())
            {
                sendLogDialog.progressDialog.dismiss();
                sendLogDialog.progressDialog = null;
            }
            // No log available: send only the user's message
            if(sendLogDialog.userMessage.length() > 0)
            {
                ErrorReporter errorreporter1 = new ErrorReporter();
                try
                {
                	// Sends a separately titled report with no log and then still tells the user
                	// that the log could not be obtained.
                	errorreporter1.reportIfAllowed(new BuildProblemReport("Android Sent Log (UserMessage)", (new StringBuilder("UserMessage: ")).append(sendLogDialog.userMessage).toString(), sendLogDialog.appVersionName, sendLogDialog.deviceInfo));
                	sendLogDialog.showMessageDialog(sendLogDialog.getDialogContext().getString(R.string.failed_to_get_log_message_sending_usermessage));
                }
                catch(Throwable throwable1)
                {
                	Log.e("lanladex.SendLogDialog", "could not send log", throwable1);
                	sendLogDialog.showMessageDialog(sendLogDialog.getDialogContext().getString(R.string.log_failed_send));
                    return;
                }
            } else
            {
            	sendLogDialog.showMessageDialog(sendLogDialog.getDialogContext().getString(R.string.failed_to_get_log_message));
                return;
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
        sendLogDialog.showProgressDialog(sendLogDialog.getDialogContext().getString(R.string.acquiring_log_progress_dialog_message));
    }

}
