/*
 * Runs a transfer that needs one request as a job. A subclass's accept registers the items and a
 * callback on the connection, and that callback later calls complete or fail. Both settle the
 * shared ResultFuture, wake waiting threads and dispose the job, while a connection error is only
 * stored in the failure field. execute blocks on the object's monitor until either outcome
 * arrives. Progress and state are read from the future alone, and the name also uses the stored
 * failure.
 */
package app.transfers;

import app.access.KeyPair;

import app.content.SoftCachedContent;

import app.domain.DomainApplication;

import app.events2.ExtendedListener;

import app.events2.StatusPacket;

import app.jobs.JobStatus;

import app.resources.Messages;

import jobs.Job;

import org.slf4j.Logger;

import org.slf4j.LoggerFactory;

import net.talletra.ResponseHandler;

import net.talletra.ResultFuture;

import rpc.errors.ChainedIOException;

import rpc.errors.RemoteException;

import store.content.SingleChunkContent;

import java.io.IOException;

/**
 * Combines get and put quickjobs.
 */
public abstract class QuickJob extends Job implements jobs.JobStatus, ResponseHandler {
	
	static final Logger log = LoggerFactory.getLogger (QuickJob.class);
	
	SoftCachedContent transfer;
	
	private long startTime;
	
	/**
	 * Settled by complete or fail; a connection error alone leaves it unsettled, so getState still
	 * reports RESTING.
	 */
	private ResultFuture<Void> result;
	
	/**
	 * Set by onConnectionError; execute throws it, and getError prefers it over the future's
	 * error.
	 */
	private ChainedIOException failure;
	
	public QuickJob (SingleChunkContent context, SoftCachedContent file, KeyPair[] items, long startTime) {
		
		super (context, items);
		this.startTime = startTime;
		this.transfer = file;
		this.result = new ResultFuture<Void> ();
	}
	
	public final SingleChunkContent getContext () { return (SingleChunkContent) super.getAccount (); }
	
	public void accept (ExtendedListener connection) {
		
		super.putItems (items);
	}
	
	/**
	 * Only stores the error and wakes execute; the future stays unsettled.
	 */
	@Override public final synchronized void onConnectionError (ChainedIOException error) {
	
		log.error ("Could not download " + toString (), error);
		failure = error;
		notifyAll ();
	}
	
	@Override public final synchronized void onProtocolError (RemoteException error) {
		
		fail (error);
		notifyAll ();

		KeyPair[] items = getItems ();
		// items may be null or empty, in which case only the job text is logged.
		log.warn (
				"Quickjob: "  + toString ()
				+ ((items != null && items.length > 0) ? getItems () [0] : ""), 
				error);
	}

	public final synchronized void complete () {
		
		result.setValue (null);
		notifyAll ();
		dispose ();
	}
	
	/**
	 * Also reached from onProtocolError, which already holds the monitor; Java monitors are
	 * reentrant, so this nested synchronized call proceeds.
	 */
	protected final synchronized void fail (RemoteException error) {
		
		result.onProtocolError (error);
		notifyAll ();
		
		// on a status packet, report the items to the cache's upload listeners
		if (error instanceof StatusPacket) DomainApplication.getCache ().getListeners ().dispatch (new QuickJobNotifier (this));
		
		dispose ();
	}
	
	/** Not much to do at startup. */
	@Override public final void start () { }
	
	@Override public final byte getProgress () {
		
		// Jumps straight from 0 to 100, since the job is a single request.
		return (byte) (result.isDone () ? 100 : 0);
	}
	
	@Override public final JobStatus getState () {
		
		return result.isDone () ? 
				(result.isSuccess () ? JobStatus.FINISHED : JobStatus.FAILED) 
				: JobStatus.RESTING;
	}
	
	@Override public final boolean isDone () {
		
		return result.isDone ();
	}
	
	@Override public final jobs.JobStatus getStatus () { return this; }
	
	/** 
	 * Waits for the download to either fail or succeed.
	 * If it fails, throw the failure.
	 * */
	@Override public final synchronized void execute () throws IOException, InterruptedException {
		
		try {
		
			while (failure == null && !result.isDone ()) wait ();
			if (failure != null) throw failure;
			
			// The future is settled by now, so this does not block; a RemoteException it raises is
			// translated below.
			result.awaitResult ();
			
		} catch (RemoteException remote) {
			throw (IOException) new IOException 
			(Messages.translate ("Error.QuickJob.CouldNotDownload", super.toString ())).initCause (remote);
		}
	}
	
	/** Translate the remote protocol exception from the {@link ResultFuture}. */ 
	@Override public final IOException getError () { 
		
		if (failure != null) return failure.rewrap ();
			
		Exception cause = result.getError ();
		// null means the future holds no error, which getName reads as success.
		return cause == null ? null : (IOException) new IOException ().initCause (cause);
	}
	
	@Override public final String getName () {
		
		// Until the future is settled, the job shows as queued, even if a connection failure was
		// stored.
		if (result.isDone ()) {
			
			IOException error = getError ();
			return error == null ? Messages.translate ("QuickJob.Completed") : error.getMessage (); 			
		}
		
		else return Messages.translate ("QuickJob.OnQueue");
	}
}
