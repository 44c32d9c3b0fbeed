/*
 * Fetches the bytes of one single-chunk content and stores them in the file. accept registers the
 * items and asks the connection for the context key's bytes, and onData completes the job, or
 * fails it if storing throws.
 */
package app.transfers;

import app.access.KeyPair;

import app.content.SoftCachedContent;

import app.events2.DataListener;

import app.events2.ExtendedListener;

import rpc.errors.RemoteException;

import store.content.SingleChunkContent;

import java.io.IOException;

public final class SmallDownload extends QuickJob implements DataListener {

	public SmallDownload (
			SingleChunkContent context, SoftCachedContent file, long startTime, KeyPair... items) 
	{
		super (context, file, items, startTime);
	}
	
	@Override public final void accept (ExtendedListener connection) {
		
		super.accept (connection);
		connection.onBytes (this, getContext ().getKey ());
	}
	
	@Override public final void onData (byte[] data) {
		
		try {
			
			transfer.store (data);
			super.complete ();
			
		} catch (IOException e) {
			
			// wrap turns the store error into the RemoteException form that fail expects.
			super.fail (RemoteException.wrap (e));
		}
	}
	
	@Override public final boolean isDone2 () {
		return true;
	}
	
	@Override public final String toString () {
		return "Small download: " + super.toString ();
	}
}
