/*
 * Holds the progress bar and the percent and status texts of a file download dialog, which
 * FileDownloadUpdater writes; the constructor sets only the owner, so the three views start null.
 */
package com.lanladex.android.dialog;

import android.widget.ProgressBar;
import android.widget.TextView;

final class FileDownloadViews {
	private FileDownloadViews(FileDownloadDialog fileDownloadDialog) {
		this.dialog = fileDownloadDialog;
	}

	FileDownloadViews(FileDownloadDialog fileDownloadDialog, byte unused) {
		this(fileDownloadDialog);
	}
	
	final FileDownloadDialog dialog;

	ProgressBar progressBar;
	TextView percentText;
	TextView statusText;
}
