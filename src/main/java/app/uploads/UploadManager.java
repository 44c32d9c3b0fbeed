/*
 * Turns upload list messages into queued upload work. uploadFromResult hands a message's items to
 * uploadFiles, which queues an UploadQueueRunner on a single serial executor, so batches run one
 * after another. startContentUpload sends a listing request whose answers go to a new
 * ContentUploadHandler. That handler feeds each result back through uploadFromResult and asks here
 * for further pages. Runners report failed items to the error listener and record them in a token
 * map under that map's own lock.
 */
package app.uploads;

import app.access.KeyPair;

import app.content.ContentException;

import app.cache4.DiskCache;

import app.events2.ExtendedListener;

import app.network.CacheState;

import app.upload2.UploadErrorListener;

import async.SerialExecutor;

import hashing.Hash160;

import java.util.HashMap;

import java.util.Map;

import lombok.SneakyThrows;

import store.content.Content;

import torrent.cache.UploadCache;

import upload.protocol.UploadItem;

import upload.protocol.UploadListMessage;

/** 
 * Queues the uploads listed in upload list messages and runs them on a serial executor.
 *  */
public final class UploadManager {

	/** Items remembered after a failed upload, by token. */
	private final Map<KeyPair, Content> addressByToken = new HashMap<KeyPair, Content> ();

	private final UploadCache session;
	final DiskCache storage;
	final UploadErrorListener dispatcher;
	
	final SerialExecutor scheduler;
	
	public UploadManager (
			UploadErrorListener errorCallback, DiskCache disk, UploadCache session) {
		this.storage = disk;
		
		this.dispatcher = errorCallback;
		this.session = session;
				
		this.scheduler = new SerialExecutor ("Uploads");
	}
	
	public final void startContentUpload (
			ExtendedListener listener, Hash160 reloadId, int packageIndex, 
			CacheState cache, boolean forReal) {

		ContentUploadHandler result = new ContentUploadHandler (
				this, forReal, "getContentUploads", listener, reloadId, packageIndex, cache, forReal);

		// With no id the request goes through onAck; otherwise onBlock carries the id and index to
		// continue from.
		if (reloadId == null) listener.onAck (result, cache.getPageView ());  
		else listener.onBlock (result, reloadId, packageIndex, cache.getPageView ());
	}

	@SneakyThrows(ContentException.class)
	public final void uploadFromResult (String name, UploadListMessage l, boolean forReal) {
		
		// A null message, a null list or an empty list queues nothing.
		if (l == null || l.getUploads () == null || l.getUploads ().size () <= 0) return;
		uploadFiles (name, forReal, l.getUploads ().toArray (new UploadItem [0]));
	}
	
	/**
	 * Queues the given items for upload.
	 * @param forReal whether failed uploads are reported
	 */
	public final void uploadFiles (
			String taskName, boolean forReal, UploadItem... items) throws ContentException {

		scheduler.executeDelayed (new UploadQueueRunner (this, items, taskName, forReal), 0);
	}

	/**
	 * Remembers an item whose upload failed.
	 */
	protected final void rememberUpload (UploadItem i) {
		
		synchronized (addressByToken) {
			
			// The first item recorded for a token is kept, and later ones for the same token are
			// ignored.
			if (addressByToken.containsKey (i.getToken ())) return;
			addressByToken.put (i.getToken (), i.getAddress ());
		}
	}
}
