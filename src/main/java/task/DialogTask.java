package task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.access.MessageSeverity;
import validation.ValidationResult;

/**
 * Background step of a name dialog. While it runs a progress dialog may be shown; afterwards an
 * invalid result (or a failure) puts its message under "extra.error" in the arguments and shows
 * the name dialog (id 5) again, and a valid result closes the screen.
 */
public abstract class DialogTask extends AsyncTask<Object, Void, Object> {

    /** Id of the name dialog that is shown again after an invalid result. */
    static final int NAME_DIALOG = 5;

    protected final Activity activity;
    protected final Bundle args;
    private int progressDialogId = -1;

    protected DialogTask(Context context, Bundle args) {
        this.activity = (Activity) context;
        this.args = args;
    }

    public final void showProgressDialog(int dialogId) {
        progressDialogId = dialogId;
        activity.showDialog(dialogId, args);
    }

    protected abstract Object runInBackground(Object[] params) throws Exception;

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            return runInBackground(params);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (progressDialogId >= 0) {
            activity.removeDialog(progressDialogId);
        }
        String error = null;
        if (result instanceof Exception) {
            error = ((Exception) result).getMessage();
            if (error == null) {
                error = result.getClass().getSimpleName();
            }
        } else if (result instanceof ValidationResult && ((ValidationResult) result).getStatus() != MessageSeverity.VALID) {
            error = ((ValidationResult) result).getMessage();
        }
        if (error != null) {
            args.putString("extra.error", error);
            activity.showDialog(NAME_DIALOG, args);
        } else {
            activity.finish();
        }
    }

    @Override
    protected void onCancelled() {
        if (progressDialogId >= 0) {
            activity.removeDialog(progressDialogId);
        }
    }
}
