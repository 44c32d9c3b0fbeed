package task;

import android.os.AsyncTask;
import android.os.Bundle;

import app.async.AsyncTask2;
import app.error.FlaggedException;
import com.lanladex.android.dialog.DetailsDialog;
import torrent.Torrent;

/**
 * Loads an item for the details dialog in the background, then puts its name, size and dates into
 * the dialog's parameters and shows the dialog (id 16) again, which turns the progress view into the
 * details table. A failure leaves the dialog showing its progress view.
 */
public final class DetailsLoader extends AsyncTask<byte[], Void, Object> {

    static final int DETAILS_DIALOG = 16;

    private final DetailsDialog dialog;
    private final Bundle parameters;
    private final AsyncTask2 work;

    public DetailsLoader(DetailsDialog dialog, Bundle parameters, AsyncTask2 work) {
        this.dialog = dialog;
        this.parameters = parameters;
        this.work = work;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(byte[]... params) {
        try {
            return work.execute(params);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Torrent && !dialog.isFinishing()) {
            Torrent item = (Torrent) result;
            try {
                parameters.putLong("extra.itemSize", item.getSize());
                parameters.putLong("extra.modifiedDate", item.getModifiedTime());
            } catch (FlaggedException e) {
                return;
            }
            parameters.putString("extra.itemName", item.getDisplayName());
            parameters.putLong("extra.insertDate", item.getCreatedTime());
            dialog.showDialog(DETAILS_DIALOG, parameters);
        }
    }
}
