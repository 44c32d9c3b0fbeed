/*
 * Applies one folder download event to the folder download screen, ignoring payloads that are not
 * FolderDownloadStats. Started and progress update the current file's name, bar, percent and
 * sizes; done and failed share one branch that either finishes the screen with a toast or, if any
 * file failed, swaps dialog 18 for dialog 21 with the failed entries. After the switch every event
 * also refreshes the total bar maximum, the file count and the folder sizes. View updates are
 * skipped while folderProgressViews is null, but finishing and showing dialog 21 are not.
 */
package com.lanladex.android.dialog;

import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.lanladex.android.R;

import app.event2.EventType;
import app.codec2.Formats;
import download2.FolderDownloadStats;

final class FolderDownloadUpdater implements Runnable {
	FolderDownloadUpdater(FolderDownloadDialog folderDownloadDialog, Object status, EventType eventType) {
		this.dialog = folderDownloadDialog;
		this.status = status;
		this.state = eventType;
	}
	
	final FolderDownloadDialog dialog;
	final Object status;
	final EventType state;

	@Override
	public final void run() {
        if (this.status instanceof FolderDownloadStats) {
            FolderDownloadStats fileProgress = (FolderDownloadStats)this.status;
            
            String bold;
            switch (this.state) {
                case DOWNLOAD_STARTED:
                    if (this.dialog.folderProgressViews != null) {
                        // The file name is wrapped in bold tags, inserted into the current-file
                        // string and rendered through Html.fromHtml.
                        bold = "<b>" + fileProgress.fileName + "</b>";
                        this.dialog.folderProgressViews.nameView.setText(Html.fromHtml(
                        		String.format(this.dialog.getString(R.string.folder_download_current_file), bold)));
                        this.dialog.folderProgressViews.progressBar.setProgress(0);
                        this.dialog.folderProgressViews.sizeView.setText(Formats.formatNumber(0.0) + "%");
                        this.dialog.folderProgressViews.statusView.setText("0 B / " + Formats.formatBytes(fileProgress.fileSize));
                    }
                    break;
                case DOWNLOAD_PROGRESS:
                    if (this.dialog.folderProgressViews != null) {
                        this.dialog.folderProgressViews.nameView.setText(Html.fromHtml(String.format(
                        		this.dialog.getString(R.string.folder_download_current_file),
                        		"<b>" + fileProgress.fileName + "</b>")));
                        
                        // Zero bytes shows 0; a positive size gives integer division, e.g. 300 of
                        // 1,200 bytes is 30,000 / 1,200 = 25; a size of zero or less with bytes
                        // counted shows 100, so there is no division by zero.
                        if (fileProgress.workedBytes == 0l) {
                        	this.dialog.folderProgressViews.progressBar.setProgress(0);
	                        this.dialog.folderProgressViews.sizeView.setText(Formats.formatNumber(0.0) + "%");
                        } else if(fileProgress.fileSize > 0l){
                        	this.dialog.folderProgressViews.progressBar.setProgress(
                        			(int)(fileProgress.workedBytes * 100l / fileProgress.fileSize));
                        	this.dialog.folderProgressViews.sizeView.setText(Formats.formatNumber(
                        			fileProgress.workedBytes * 100l / fileProgress.fileSize) + "%");
                        } else {
                        	this.dialog.folderProgressViews.progressBar.setProgress(100);
	                        this.dialog.folderProgressViews.sizeView.setText(Formats.formatNumber(100.0) + "%");
                        }
                        
                        this.dialog.folderProgressViews.statusView.setText(Formats.formatBytes(fileProgress.workedBytes) + " / " + Formats.formatBytes(fileProgress.fileSize));
                        // The total bar is in KiB: the current file's worked bytes plus
                        // folderWorked, e.g. 524,288 + 1,572,864 bytes gives 2,097,152 / 1024 =
                        // 2048.
                        this.dialog.folderProgressViews.totalProgressBar.setProgress((int)((fileProgress.workedBytes + fileProgress.folderWorked) / 1024l));
                    }
                    break;
                case DOWNLOAD_FAILED:
                case DOWNLOAD_DONE:
	                    String name = "notification:" + this.state;
	                    if (this.dialog.folderProgressViews != null) {
	                    		this.dialog.folderProgressViews.totalProgressBar.setProgress((int)(fileProgress.folderWorked / 1024l));
	                    }
	                    // Only when filesDone equals filesTotal is the run over; for any earlier
	                    // done or failed event only the bars and counters change.
	                    if (fileProgress.filesDone == fileProgress.filesTotal) {
		                     if (fileProgress.failedDownloads.size() == 0) {
		                    		 	String file = this.dialog.getIntent().getStringExtra("extra.localFilePath");
		                    		 	Toast.makeText(this.dialog, String.format(this.dialog.getString(R.string.folder_download_saved_to), file), Toast.LENGTH_LONG).show();
	                        this.dialog.finish();
	                     } else {
	                        // Failed entries are packed with writeDownloadEntries and their count
	                        // goes in both extra.failedDownloadsMessage and extra.folderFiles;
	                        // dialog 18 is removed rather than dismissed, so it is built anew next
	                        // time, and dialog 21 gets this bundle.
	                        Bundle dialogBundle = new Bundle();
	                        dialogBundle.putInt("extra.failedDownloadsMessage", fileProgress.failedDownloads.size());
	                        // Retry starts the failed files again, as Continue starts the pending ones.
	                        dialogBundle.putString("extra.lanladexFileName", this.dialog.getIntent().getStringExtra("extra.lanladexFileName"));
	                        dialogBundle.putInt("extra.folderFiles", fileProgress.failedDownloads.size());
	                        dialogBundle.putByteArray("extra.itemsToDownload", FolderDownloadDialog.writeDownloadEntries(fileProgress.failedDownloads));
	                        this.dialog.removeDialog(18);
	                        this.dialog.showDialog(21, dialogBundle);
	                     }
	                    } else {
	                    			String debug = "DL not finished yet. folderFilesDone: " + fileProgress.filesDone + ", folderFiles " + fileProgress.filesTotal;
	                    }
	                    break;
	            }
	            if (this.dialog.folderProgressViews != null) {
	            		// The maximum is set in KiB on every event, e.g. a 10,485,760-byte folder
	            		// gives 10240.
	            		this.dialog.folderProgressViews.totalProgressBar.setMax((int) (fileProgress.folderSize / 1024l));
	                this.dialog.folderProgressViews.countView.setText(fileProgress.filesDone + " / " + fileProgress.filesTotal);
	                this.dialog.folderProgressViews.percentView.setText(Formats.formatBytes(fileProgress.workedBytes + fileProgress.folderWorked) + " / " + Formats.formatBytes(fileProgress.folderSize));
	            }
        }
    }
}
