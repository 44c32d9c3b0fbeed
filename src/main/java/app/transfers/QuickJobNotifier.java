package app.transfers;

import app.access.KeyPair;

import app.upload2.UploadListener;

import sys.Sink;

/**
 * Tells an upload listener about each item of the job.
 */
final class QuickJobNotifier implements Sink {

	final QuickJob job;
	
	QuickJobNotifier (QuickJob job) { this.job = job; }
	
	/**
	 * Each attached item must be an UploadListener; it hears about every key of the job under the
	 * job's context.
	 */
	@Override public final void accept (Object item) {
		
		UploadListener listener = (UploadListener) item;
		for (KeyPair k : job.getItems ()) listener.onUploaded (k, job.getContext ());
	}
}
