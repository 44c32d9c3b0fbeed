/*
 * Shows the details of one stored item in a single managed dialog (id 16) that starts as a
 * progress view and turns into a thumbnail plus a key/value table. Each resume with a bound
 * service, and each refresh, calls loadDetails. loadDetails shows the dialog with only the item
 * key and starts a DetailsLoader for that key. The dialog switches to the table once it is shown
 * with a bundle that holds "extra.itemSize". onSaveInstanceState removes the dialog so it is not
 * restored; the next resume shows it again and reloads. Rows come from the size, the two dates and
 * any extra string pairs in the nested "extra.bundle".
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import com.lanladex.android.activity.BaseActivity;
import com.lanladex.android.view.ItemIcons;

import app.codec2.Formats;
import app.error.FlaggedException;
import task.DetailsLoader;
import torrent.Torrent;

public class DetailsDialog extends BaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        // Without a bound service the load is skipped here; refresh also calls loadDetails.
        if (getLanladexService() != null) {
            loadDetails();
        }
    }

    @Override
    public final void refresh() {
        super.refresh();
        loadDetails();
    }

    /**
     * Lifecycle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removing the managed dialog means a recreation does not bring it back; the following
        // onResume shows it again and reloads the details.
        removeDialog(16);
    }

    /**
     * Loading support
     */
    private void loadDetails() {
        byte[] itemUniqueKey = getIntent().getByteArrayExtra(
                "extra.itemUniqueKey");
        Bundle parameters = new Bundle();
        parameters.putByteArray("extra.itemUniqueKey", itemUniqueKey);
        // The dialog is shown first with only the key, so onPrepareDialog takes the progress
        // branch.
        showDialog(16, parameters);
        // The loader gets this activity, the same bundle and a callback object, and runs with the
        // key as its execute argument.
        new DetailsLoader(this, parameters, new DetailsFetchTask(this))
                .execute(itemUniqueKey);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle parameters) {
        switch (id) {
            // details dialog; shows a progress view until the size is known
            case 16:
                // The size key marks that details have arrived; until a showing carries it, the
                // progress view stays and the thumbnail and table stay hidden.
                if (parameters.containsKey("extra.itemSize")) {
                    dialog.findViewById(R.id.loading_details_progress)
                            .setVisibility(View.GONE);
                    dialog.findViewById(R.id.detail_thumbnail)
                            .setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.detail_table).setVisibility(
                            View.VISIBLE);
                    dialog.setTitle(parameters.getString("extra.itemName"));
                    ImageView imageView = dialog
                            .findViewById(R.id.detail_thumbnail);
                    try {
                        // The icon needs the item itself; if the lookup throws FlaggedException or
                        // the access check fails, only the thumbnail is hidden and the table is
                        // still filled.
                        Torrent torrent = getLanladexService().getStorageBackend()
                                .lookupBytes(
                                        parameters
                                                .getByteArray("extra.itemUniqueKey"));
                        if (AccessChecker.checkAccess(torrent, (byte) 54)) {
                            ItemIcons.setIconWithFallback(torrent, imageView,
                                    new byte[] { 54 }, true,
                                    getLanladexService().getSyncManager());
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    } catch (FlaggedException e) {
                        imageView.setVisibility(View.GONE);
                    }
                    TableLayout table = dialog
                            .findViewById(R.id.detail_table);
                    // The table is cleared first because the same dialog instance is prepared on
                    // every showing; without this each reload would append another set of rows.
                    table.removeAllViews();
                    addDetailRow(
                            table,
                            getString(R.string.detail_size),
                            Formats.formatBytes(parameters
                                    .getLong("extra.itemSize")));
                    // A missing date key reads as 0 from the bundle and is still formatted with
                    // both date and time.
                    addDetailRow(
                            table,
                            getString(R.string.detail_inserted),
                            DateUtils.formatDateTime(
                                    this,
                                    parameters
                                            .getLong("extra.insertDate"),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_TIME));
                    addDetailRow(
                            table,
                            getString(R.string.detail_modified),
                            DateUtils.formatDateTime(
                                    this,
                                    parameters
                                            .getLong("extra.modifiedDate"),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_TIME));
                    // Optional extra rows: each key becomes a row label and its string the row
                    // value; null keys and null values are skipped, and nothing is added when the
                    // nested bundle is absent.
                    Bundle hashList = parameters
                            .getBundle("extra.bundle");
                    if (hashList != null) {
                        for (String category : hashList.keySet()) {
                            if (category != null) {
                                String categoryValue = hashList
                                        .getString(category);
                                if (categoryValue != null) {
                                    addDetailRow(
                                            table,
                                            category,
                                            categoryValue);
                                }
                            }

                        }
                    }
                } else {
                    dialog.findViewById(R.id.loading_details_progress)
                            .setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.detail_thumbnail)
                            .setVisibility(View.GONE);
                    dialog.findViewById(R.id.detail_table).setVisibility(
                            View.GONE);
                }
                break;
            default:
                // Other ids go to the base class; the bundle is not forwarded on this path.
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle parameters) {
        Dialog dialog;
        switch (id) {
            case 16:
                // Built once with a generic title that onPrepareDialog replaces with the item name
                // once details exist; back goes to the cancel listener and OK to the click
                // listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        DetailsDialog.this);
                builder.setTitle(R.string.menu_show_details_condensed);
                View detailDialogView = getLayoutInflater().inflate(
                        R.layout.details, null);
                builder.setView(detailDialogView);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DetailsDialogCancelListener(
                        this));
                builder.setNeutralButton(android.R.string.ok,
                        new DetailsDialogClickListener(this));
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, parameters);
                break;
        }
        return dialog;
    }

    /**
     * Inflates one detail_item_row per call and appends it, so rows appear in the order of the
     * calls.
     */
    private void addDetailRow(TableLayout table, String row, String value) {
        TableRow detailItemRow = (TableRow) LayoutInflater.from(this).inflate(
                R.layout.detail_item_row, null);
        ((TextView) detailItemRow.findViewById(R.id.detail_table_key))
                .setText(row);
        ((TextView) detailItemRow.findViewById(R.id.detail_table_value))
                .setText(value);
        table.addView(detailItemRow);
    }

    @Override
    public final void syncWithService() {

    }
}
