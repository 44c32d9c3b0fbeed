package app.codec2;

import app.events.TaskObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopy {
	private StreamCopy() {
	}

	/**
	 * Copies everything from in to out, telling the observer each chunk's bytes; before each chunk
	 * the observer's onComplete stops the copy (by throwing) once its task was aborted, as the
	 * copy loops beside it do.
	 */
	public static long copy(InputStream in, OutputStream out, TaskObserver observer)
			throws IOException, TaskAbortedException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		int n;
		while (true) {
			if (observer != null) {
				observer.onComplete();
			}
			if ((n = in.read(buffer)) == -1) {
				break;
			}
			out.write(buffer, 0, n);
			total += n;
			if (observer != null) {
				observer.onProgress(n);
			}
		}
		return total;
	}
}
