/*
 * Signals that a data file is shorter than the size recorded for it; WritableSegment puts the
 * size, file length and file into the message.
 */
package app.filecache;

public final class TruncatedFileException extends Exception{

	public TruncatedFileException(String msg) {
		super(msg);
	}

}
