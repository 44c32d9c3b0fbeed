package com.lanladex.roof.fileio;

/**
 * How far the device has written an open file.
 */
public class WriteStatus {

	public HandleStatus status;
	public long bytesWritten;

	public WriteStatus() {
	}
}
