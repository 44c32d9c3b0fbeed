/*
 * Applies one download event to the file download screen: payloads other than DownloadStats are
 * ignored, and the event type picks the work. Started sets the progress bar maximum and falls into
 * progress, which writes the bar, the percent and the worked and total sizes; done opens or
 * announces the saved file and finishes the screen; failed queues the error and finishes. In
 * debuggable builds the dialog fields downloadedBytes, totalBytes, lastProgressBytes and
 * lastProgressPercent carry timing and speed from one event to the next, so all events of one
 * download must reach the same dialog.
 */
package com.lanladex.android.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.MimeTypeRegistry;
import com.lanladex.android.R;

import app.error.FlaggedException;
import app.event2.EventType;
import app.codec2.Formats;
import app.resources.Messages;
import torrent.TorrentSession;
import download2.DownloadStats;
import sys.Time;

import java.io.File;

final class FileDownloadUpdater implements Runnable {
	FileDownloadUpdater(FileDownloadDialog fileDownloadDialog, Object result, EventType eventType) {
		this.dialog = fileDownloadDialog;
		this.result = result;
		this.state = eventType;
	}
	
	final FileDownloadDialog dialog;
	final Object result;
	final EventType state;

	@Override
	public final void run() {
        if (this.result instanceof DownloadStats) {
            DownloadStats projectStats = (DownloadStats)this.result;
            switch (this.state) {
                case DOWNLOAD_STARTED:
                    if(GlobalFlags.debuggable) {
	                	// In debuggable builds downloadedBytes and totalBytes both take the start
	                	// time in milliseconds: totalBytes keeps it for the final average,
	                	// downloadedBytes moves forward at each speed sample, and
	                	// lastProgressBytes restarts the byte count at zero.
	                	this.dialog.downloadedBytes = this.dialog.totalBytes = Time.millis();
	                	this.dialog.lastProgressBytes = 0l;
                    }
                    // The bar counts KiB rather than bytes so large sizes fit in an int; a
                    // 5,242,880-byte file gives a maximum of 5120.
                    this.dialog.progressViews.progressBar.setMax((int)(projectStats.fileSize / 1024l));
                    // falls through to show the initial progress
                case DOWNLOAD_PROGRESS:
                    this.dialog.progressViews.progressBar.setProgress((int)(projectStats.workedBytes / 1024l));
                    // Zero worked bytes shows 0 directly with no division; otherwise the percent
                    // is integer division, e.g. 1,500 of 4,000 bytes gives 150,000 / 4,000 = 37.
                    if (projectStats.workedBytes == 0l) {
                    	this.dialog.progressViews.percentText.setText(Formats.formatNumber(0.0) + "%");
                    } else {
                    	this.dialog.progressViews.percentText.setText(Formats.formatNumber(
                    			projectStats.workedBytes * 100l / projectStats.fileSize) + "%");
                    }
                    String status = Formats.formatBytes(projectStats.workedBytes) + " / " + Formats.formatBytes(projectStats.fileSize);
                    
                    if (GlobalFlags.debuggable) {
                    		long now = Time.millis();
                    		long totalSize = projectStats.workedBytes - this.dialog.lastProgressBytes;
                    		long totalTime = now - this.dialog.downloadedBytes;
	                    	// A new speed sample is taken only when more than 3,000 ms have passed
	                    	// since the last one and the byte count has not gone back; e.g.
	                    	// 614,400 bytes over 4,000 ms gives 614,400 / 4 = 153,600 bytes per
	                    	// second, stored as 150.
	                    	if (totalSize >= 0l && totalTime > 0l && this.dialog.downloadedBytes + 3000l < now) {
	                    		long speed = totalSize/(totalTime/1000l);
	                    		this.dialog.lastProgressPercent = (int)(speed / 1024l);
	                    		this.dialog.downloadedBytes = now;
	                    		this.dialog.lastProgressBytes = projectStats.workedBytes;
	                    	}
	                    	// The rate is appended only after a first sample, that is once
	                    	// downloadedBytes has moved away from the start time still held in
	                    	// totalBytes.
	                    	if (this.dialog.downloadedBytes != this.dialog.totalBytes) {
	                    		status += " " + this.dialog.lastProgressPercent +" kb/s";
	                    	}
                    }
                    this.dialog.progressViews.statusText.setText(status);
                    break;
                case DOWNLOAD_DONE:
                    try {
                        // dismissDialog throws IllegalArgumentException when dialog 19 was never
                        // shown through the activity, and that case is ignored.
                        this.dialog.dismissDialog(19);
                    } catch (IllegalArgumentException ignored) {}

                    // extra.keepFile defaults to true when the intent lacks it, so the file is
                    // only opened when the caller set it to false.
                    boolean keepFile = this.dialog.getIntent().getBooleanExtra("extra.keepFile", true);
                    if (keepFile) {
                        String message = String.format(this.dialog.getString(R.string.download_saved_to), this.dialog.getIntent().getStringExtra("extra.localFilePath"));
                        Toast.makeText(this.dialog, message, Toast.LENGTH_LONG).show();
                    } else {
                    	File defaultFile = null;
                    	try {
		                        boolean editFile = this.dialog.getIntent().getBooleanExtra("extra.editFile", false);
		                        defaultFile = new File(this.dialog.getIntent().getStringExtra("extra.localFilePath"));
		                        String remoteName = this.dialog.getIntent().getStringExtra("extra.lanladexFileName");
		                        // Unless editing was requested, the file is made read-only before
		                        // any viewer gets it.
		                        if (!editFile) {
		                            defaultFile.setReadOnly();
		                        }
		                        Intent launchAppIntent = new Intent(Intent.ACTION_VIEW);
		                        launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		                        launchAppIntent.putExtra("extra.localFilePath", defaultFile.getAbsolutePath());
		                        
		                        String extension = defaultFile.getName();
		                        String newMimeType = null;
		                        String lowerExt = null;
		                        // The extension is the text after the last dot; no dot, or a dot
		                        // only at index 0, leaves it null.
		                        int i = extension.lastIndexOf('.');
		                        if (i > 0) {
		                            newMimeType = extension.substring(i + 1);
		                            lowerExt = newMimeType.toLowerCase();
		                        }
		                        // An empty or missing extension gets the platform type for txt;
		                        // otherwise the platform map is tried, then MimeTypeRegistry, and
		                        // application/octet-stream stays if neither knows it, e.g.
		                        // report.PDF is looked up as pdf.
		                        String str = "application/octet-stream";
		                        if("".equals(lowerExt) || lowerExt == null) {
		                        	str = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
		                        } else {
			                        if (MimeTypeMap.getSingleton().hasExtension(lowerExt)) {
			                            str = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
			                        } else if(MimeTypeRegistry.getInstance().isKnownExtension(lowerExt)) {
			                            str = MimeTypeRegistry.getInstance().getMimeType(lowerExt);
			                        }
		                        }
		                        launchAppIntent.setDataAndType(Uri.fromFile(defaultFile), str);
		                        launchAppIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        
		                        // The observer is registered against the session that is the
		                        // parent of the item under the download's remote key.
		                        TorrentSession session = this.dialog.getLanladexService().getStorageBackend().lookup(projectStats.remoteKey).getParent();
		                        
		                        // The file is watched before launching, so changes a viewer saves
		                        // are uploaded back to the item.
		                        this.dialog.getLanladexService().getEditDatabase().addObserver(session, projectStats.remoteKey, remoteName, defaultFile);
		                        
		                        this.dialog.startActivity(launchAppIntent);
                        } catch (ActivityNotFoundException e) {
	                        // No app handles the type, so the problem is queued for the user and
	                        // the observer added above is removed, since the file is not opened.
	                        this.dialog.getLanladexService().getProblemQueue().enqueue(e, this.dialog.getString(R.string.error_title), this.dialog.getString(R.string.error_no_activity_found), true);
	                        this.dialog.getLanladexService().getEditDatabase().removeObserver(defaultFile);
	                    	} catch (FlaggedException e) {
	                    		// A FlaggedException from the steps in the try block is queued
	                    		// with the default error message.
	                    		this.dialog.getLanladexService().getProblemQueue().enqueue(e, this.dialog.getString(R.string.error_title), this.dialog.getString(R.string.error_message_default), true);
	                    	}
                    }
                    // The finished download is released on both the completed and the failed path
                    // before finishing, so the next download can start.
                    this.dialog.getLanladexService().getDownloadController().clearFileDownload();
                    if (GlobalFlags.debuggable) {
		                    // The debug average covers the whole download from the start time in
		                    // totalBytes, in KiB per whole second: 10,240 KiB over 8.5 s gives
		                    // 10,240 / 8 = 1280; a download under a second shows no toast.
		                    long totalTime = (int)((Time.millis() - this.dialog.totalBytes) / 1000l);
		                    int totalLoadedKb = (int)(projectStats.workedBytes / 1024l);
		                    int speed = 0;
		                    if (totalTime > 0) {
		                    	speed = totalLoadedKb/(int)totalTime;
		                      Toast.makeText(this.dialog, speed + " kb/s", Toast.LENGTH_LONG).show();
		                    } 
                    }
                    this.dialog.finish();
                    break;
                case DOWNLOAD_FAILED:
                    // The error carried in the stats is queued with no title and the translated
                    // Error.ViewFile.16 message.
                    this.dialog.getLanladexService().getProblemQueue().enqueue(projectStats.error, null, Messages.translate("Error.ViewFile.16"), true);
                    this.dialog.getLanladexService().getDownloadController().clearFileDownload();
                    this.dialog.finish();
                    break;
            }
        }
    }
}
