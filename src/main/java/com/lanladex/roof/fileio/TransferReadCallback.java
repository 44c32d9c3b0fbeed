/*
 * Reports the remaining bytes of a completed async read's buffer to the listener of the
 * TrafficReportingFileIO it holds. A failed read reports nothing.
 */
package com.lanladex.roof.fileio;

import futures.Callback;

import java.nio.ByteBuffer;

final class TransferReadCallback implements Callback {
	final TrafficReportingFileIO io;
	
	public TransferReadCallback(TrafficReportingFileIO io) {
		this.io = io;
	}
	
	@Override
	public final void onSuccess(Object output) {
		ByteBuffer data = (ByteBuffer)output;
		io.listener.onRead(data.remaining());
	}

	@Override
	public final void onFailure(Throwable f) {
	}
	
}
