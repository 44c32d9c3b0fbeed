package task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import app.async.AsyncTask2;

/**
 * Runs the account creation work in the background while the dialog given by setDialogId is
 * shown. A true result shows the password notice (dialog 30); false, or a failure, shows the
 * failure dialog (31) with the error the work left in the arguments.
 */
public final class ProgressTask extends AsyncTask<Object, Void, Object> {

    static final int DONE_DIALOG = 30;
    static final int FAILED_DIALOG = 31;

    private final Activity activity;
    private final Bundle args;
    private final AsyncTask2 work;
    private int dialogId = -1;

    public ProgressTask(Activity activity, Bundle args, AsyncTask2 work) {
        this.activity = activity;
        this.args = args;
        this.work = work;
    }

    public final void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    protected void onPreExecute() {
        if (dialogId >= 0) {
            activity.showDialog(dialogId, args);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Object... params) {
        try {
            return work.execute(params);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialogId >= 0) {
            activity.removeDialog(dialogId);
        }
        if (Boolean.TRUE.equals(result)) {
            activity.showDialog(DONE_DIALOG, args);
            return;
        }
        if (result instanceof Exception && !args.containsKey("extra.error")) {
            args.putString("extra.error", ((Exception) result).getMessage());
        }
        activity.showDialog(FAILED_DIALOG, args);
    }
}
