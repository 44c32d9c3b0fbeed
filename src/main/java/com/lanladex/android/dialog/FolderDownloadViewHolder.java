package com.lanladex.android.dialog;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the form fields to be updated
 */
final class FolderDownloadViewHolder {
    TextView nameView;
    TextView countView;
    TextView statusView;
    TextView sizeView;
    TextView percentView;
    ProgressBar progressBar;
    ProgressBar totalProgressBar;

    final FolderDownloadDialog dialog;

    /**
     * Made by the dialog that shows the views.
     */
    FolderDownloadViewHolder(FolderDownloadDialog dialog) {
        this.dialog = dialog;
    }
}
