/*
 * Reports the byte count captured before an async write, once that write succeeds. A failed write
 * reports nothing to the listener.
 */
package com.lanladex.roof.fileio;

import futures.Callback;

final class TransferWriteCallback implements Callback{
	private final int size;
	final TrafficReportingFileIO io;
	
	public TransferWriteCallback(TrafficReportingFileIO io, int size) {
		this.io = io;
		this.size = size;
	}
	
	@Override
	public final void onSuccess(Object output) {
		io.listener.onWritten(size);
	}

	@Override
	public final void onFailure(Throwable f) {
	}
	
}
