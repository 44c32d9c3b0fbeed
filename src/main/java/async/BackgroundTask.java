package async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

/**
 * Work for a screen: runInBackground runs off the main thread, then onSuccess or onError runs on
 * it with the screen's context.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected final Context context;
	protected final Bundle args;
	private final Runnable onDone;
	private Exception error;

	/**
	 * @param onDone run on the main thread after onSuccess or onError, when not null
	 */
	protected BackgroundTask(Context context, Bundle args, Runnable onDone) {
		this.context = context;
		this.args = args;
		this.onDone = onDone;
	}

	protected abstract Result runInBackground(Params[] params) throws Exception;

	protected abstract void onSuccess(Context context, Result result);

	protected void onError(Context context, Exception e) {
		Log.w("lanladex.BackgroundTask", "background task failed", e);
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
		try {
			if (error != null) {
				onError(context, error);
			} else {
				onSuccess(context, result);
			}
		} finally {
			if (onDone != null) {
				onDone.run();
			}
		}
	}
}
