/*
 * Runnable that asks the session's scheduler to send a chunk for the session's store.
 */
package app.blob;

final class SessionTask implements Runnable {
	final UploadSession session;

	SessionTask(final UploadSession session) {
		super();
		this.session = session;
	}

	@Override
	public final void run() {
		this.session.scheduler.sendChunk(this.session, this.session.store);
	}
}
