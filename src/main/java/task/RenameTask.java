package task;

import android.os.AsyncTask;
import android.os.Bundle;

import app.async.AsyncTask2;
import com.lanladex.android.dialog.RenameDialog;

/**
 * Runs a rename in the background while the progress dialog given by setRequestCode is shown.
 * SUCCESS closes the rename screen; REDO or a failure shows the name dialog (id 22) again with the
 * error in the arguments.
 */
public final class RenameTask extends AsyncTask<Object, Void, Object> {

    static final int NAME_DIALOG = 22;

    private final RenameDialog dialog;
    private final Bundle args;
    private final AsyncTask2 work;
    private int requestCode = -1;

    public RenameTask(RenameDialog dialog, Bundle args, AsyncTask2 work) {
        this.dialog = dialog;
        this.args = args;
        this.work = work;
    }

    /** The id of the progress dialog shown while the rename runs. */
    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        if (requestCode >= 0) {
            dialog.showDialog(requestCode, args);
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
        if (requestCode >= 0) {
            dialog.removeDialog(requestCode);
        }
        if (result == RenameResult.SUCCESS) {
            dialog.finish();
            return;
        }
        if (result instanceof Exception) {
            String message = ((Exception) result).getMessage();
            args.putString("extra.error", message != null ? message : result.getClass().getSimpleName());
        }
        dialog.showDialog(NAME_DIALOG, args);
    }

    @Override
    protected void onCancelled() {
        if (requestCode >= 0) {
            dialog.removeDialog(requestCode);
        }
    }
}
