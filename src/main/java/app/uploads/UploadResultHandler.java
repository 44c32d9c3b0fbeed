/*
 * Receives upload list messages, as a result or as an update, and queues their uploads through the
 * manager. When a message has a cursor, it schedules the subclass's onResult a minute later to
 * fetch the next page. A connection error schedules the same call with a null cursor and index 0,
 * and a protocol error is rethrown as a runtime exception.
 */
package app.uploads;

import app.events2.ItemListener;

import app.events2.ResultListener;

import hashing.Hash160;

import pool.TaskExecutor;

import protocol.BaseRuntimeException;

import rpc.errors.ChainedIOException;

import rpc.errors.RemoteException;

import upload.protocol.UploadListMessage;

/**
 * Queues the uploads listed in each result and schedules paging through the rest.
 */
abstract class UploadResultHandler implements ItemListener, ResultListener {
	
	final UploadManager owner;
	/**
	 * Passed as the manager's forReal flag, which decides whether failed uploads are reported.
	 */
	private final boolean retry;
	private final String name;
	
	public UploadResultHandler (UploadManager owner, boolean retry, String desc) {
		
		this.owner = owner;
		
		this.retry = retry;
		this.name = desc;
	}

	@Override public final void onResult (UploadListMessage l) { handleResult (l); }
	
	@Override public final void elementUpdated (UploadListMessage l) { handleResult (l); }
	
	private void handleResult (UploadListMessage l) {
		
		if (l != null) {

			owner.uploadFromResult (name, l, retry);
			if (l.hasCursor ()) scheduleRetry (l.getCursor (), l.getContinueAt ());
		}
	}
	
	@Override public final void onConnectionError (final ChainedIOException error) { scheduleRetry (null, 0); }	
	
	private void scheduleRetry (Hash160 nextResult, int index) {
	
		TaskExecutor.instance.submitAfter (60000L, new ResultDispatcher (this, nextResult, index));
	}
	
	@Override public final void onProtocolError (RemoteException error) { throw new BaseRuntimeException (error); }
	
	protected abstract void onResult (Hash160 nextResult, int index);	
}
