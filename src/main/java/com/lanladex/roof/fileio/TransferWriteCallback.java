package com.lanladex.roof.fileio;

import futures.l_2;

final class TransferWriteCallback implements l_2{
	private final int size;
	final TrafficReportingFileIO io;
	
	public TransferWriteCallback(TrafficReportingFileIO io, int size) {
		this.io = io;
		this.size = size;
	}
	
	/**
	 * Reports the size captured before the write started, not the buffer's state afterwards.
	 */
	@Override
	public final void a(Object output) {
		io.listener.onWritten(size);
	}

	@Override
	public final void a(Throwable f) {
	}
	
}
