/*
 * Carries a cursor and an index to a handler's onResult, so the call can run later on an executor.
 */
package app.uploads;

import hashing.Hash160;

final class ResultDispatcher implements Runnable {
	
	final UploadResultHandler owner;
	private final Hash160 result;
	private final int attempt;

	ResultDispatcher (UploadResultHandler owner, Hash160 result, int attempt) {
		this.owner = owner;
		this.result = result;
		this.attempt = attempt;
	}
	
	@Override public final void run () { owner.onResult (result, attempt); }
}
