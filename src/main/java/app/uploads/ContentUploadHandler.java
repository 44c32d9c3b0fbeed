/*
 * Pages through content upload listings. UploadResultHandler calls onResult after its one-minute
 * delay, and this handler asks the manager for the next listing, either at a returned cursor or,
 * after a connection error, from its own original id and index.
 */
package app.uploads;

import app.events2.ExtendedListener;

import app.network.CacheState;

import hashing.Hash160;

final class ContentUploadHandler extends UploadResultHandler {

	private final ExtendedListener connection;
	private boolean started;
	private final Hash160 target;
	private final CacheState options;
	private final int index;
	private final boolean keepGoing;
	
	ContentUploadHandler (UploadManager owner, boolean forReal, String taskName, 
			ExtendedListener connection, Hash160 fileId, int index, 
			CacheState options, boolean followUp) {
		
		super (owner, forReal, taskName);
		started = false;
		
		this.connection = connection;
		this.target = fileId;
		this.index = index;
		this.options = options;
		this.keepGoing = followUp;
	}
	
	/**
	 * Without a cursor, restarts once from the original position;
	 * otherwise continues at the given cursor.
	 */
	@Override protected final void onResult (Hash160 nextResult, int index) {

		// A null cursor comes from a connection error; started lets each handler restart only
		// once, so a second error on it is not retried.
		if (nextResult == null) {
			if (!started) {
				started = true;
				
				owner.startContentUpload (connection, target, this.index, options, keepGoing);
			}
		}
		else owner.startContentUpload (connection, nextResult, index, options, keepGoing);		
	}
}
