package async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.async.AsyncTask2;

/**
 * Work for a screen: runInBackground runs off the main thread, then onSuccess or onError runs on
 * it with the screen's context. While it runs, the dialog set by setRequestCode is shown.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected final Context context;
	protected final Bundle args;
	private final AsyncTask2<Params, Progress, Result> work;
	private int dialogId = -1;
	private Exception error;

	/**
	 * @param work what runInBackground runs, unless a subclass gives its own; may be null
	 */
	protected BackgroundTask(Context context, Bundle args, AsyncTask2<Params, Progress, Result> work) {
		this.context = context;
		this.args = args;
		this.work = work;
	}

	/** The id of the dialog shown while the task runs. */
	public final void setRequestCode(int dialogId) {
		this.dialogId = dialogId;
	}

	public final void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}

	protected Result runInBackground(Params[] params) throws Exception {
		return work.execute(params);
	}

	protected abstract void onSuccess(Context context, Result result);

	protected void onError(Context context, Exception e) {
		Log.w("lanladex.BackgroundTask", "background task failed", e);
	}

	@Override
	protected final void onPreExecute() {
		if (dialogId >= 0 && context instanceof Activity) {
			((Activity) context).showDialog(dialogId, args);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return runInBackground(params);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		if (dialogId >= 0 && context instanceof Activity) {
			((Activity) context).removeDialog(dialogId);
		}
		if (error != null) {
			onError(context, error);
		} else {
			onSuccess(context, result);
		}
	}
}
