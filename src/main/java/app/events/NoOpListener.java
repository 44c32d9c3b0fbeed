/*
 * Implements both listener interfaces with empty methods, for callers that need an observer but
 * ignore every event.
 */
package app.events;

public final class NoOpListener implements TaskObserver, ProgressListener {
	
	@Override
	public final void onComplete() {
		
	}

	@Override
	public final void onError(Throwable t) {
		
	}

	@Override
	public final void onProgress(long done) {
		
	}

}
