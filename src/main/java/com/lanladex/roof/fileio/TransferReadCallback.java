package com.lanladex.roof.fileio;

import futures.l_2;

import java.nio.ByteBuffer;

final class TransferReadCallback implements l_2 {
	final TrafficReportingFileIO io;
	
	public TransferReadCallback(TrafficReportingFileIO io) {
		this.io = io;
	}
	
	@Override
	public final void a(Object output) {
		ByteBuffer data = (ByteBuffer)output;
		io.listener.onRead(data.remaining());
	}

	/**
	 * Failed reads are not counted. Only completed reads report their remaining bytes.
	 */
	@Override
	public final void a(Throwable f) {
	}
	
}
