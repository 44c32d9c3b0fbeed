/*
 * Works through a batch of upload items in order, asking disk storage to fetch each item's content
 * by its token. Items whose file is missing or whose content is unavailable are recorded in the
 * manager and reported, and other upload failures are skipped. position is kept across runs, so
 * after a connection failure the same runner is queued again a minute later and resumes at the
 * item that failed.
 */
package app.uploads;

import app.access.KeyPair;

import callbacks2.ContentUnavailableException;

import callbacks2.AbstractContent;

import rpc.errors.ChainedIOException;

import upload.error.FileNotHereUploadException;

import upload.error.UploadException;

import upload.error.UploadFailureException;

import upload.protocol.UploadItem;

final class UploadQueueRunner implements Runnable {

	final UploadManager owner;
	
	final private UploadItem[] files;
	private int position;
	private final String tag;
	private final boolean reportErrors;
	
	UploadQueueRunner (UploadManager owner, UploadItem[] files, String tag, boolean forReal) {

		this. owner = owner;
		
		this.files = files;
		this.tag = tag;
		this.reportErrors = forReal;
		this.position = 0;
	}
	
	@Override public final void run () {
		
		try { 
			while (position < files.length) {
				
				AbstractContent s = owner.storage.getOrCreate (files [position].getAddress ());
				
				try { s.download (new KeyPair[] { files [position].getToken () }); } 
				catch (UploadFailureException e) { }
				
				catch (FileNotHereUploadException e) { 
					owner.rememberUpload (files [position]); 
					reportFailure (files [position], e); 
				}
				
				catch (ContentUnavailableException e) {
					owner.rememberUpload (files [position]); 
					reportFailure (files [position], e);
				}
				position++;
			}
		} catch (ChainedIOException failure) {
			
			// retry in one minute.
			owner.scheduler.executeDelayed (this, 60000);
							
		} catch (InterruptedException e) {
		
			// Restores the interrupt flag for the executor thread; the batch stops here and is not
			// queued again.
			Thread.currentThread ().interrupt ();
		}
	}
	
	@Override public final String toString () { return "handleUploads-" + tag; }
	
	private void reportFailure (UploadItem item, UploadException exception) {
	
		// Completed items are never reported, and failures reach the listener only when the batch
		// was queued with forReal.
		if (item.isCompleted ()) return;
		if (reportErrors) {

			owner.dispatcher.onUploadFailed (item.getToken (), item.getAddress (), exception);
		}
	}
}
