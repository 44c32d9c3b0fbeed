/*
 * Runnable that resends one upload page through the session scheduler, passing the handler itself
 * as callback, plus the page's metadata and continuation.
 */
package app.blob;

import app.upload.UploadPage;

final class DispatchTask implements Runnable {

	final ResponseHandler outer;
	private final UploadPage block;
	
	DispatchTask(ResponseHandler o, UploadPage b) { outer = o; block = b; }

	@Override
	public final void run() {
		outer.owner.scheduler.sendChunkWithHeader(outer.ResponseHandler, outer.owner.store, block.getMetadata(), block.getContinuation());
	}
}
