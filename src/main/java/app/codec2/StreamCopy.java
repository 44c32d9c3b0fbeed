package app.codec2;

import app.events.TaskObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopy {
	private StreamCopy() {
	}

	/** Copies everything from in to out, telling the observer the bytes copied so far. */
	public static long copy(InputStream in, OutputStream out, TaskObserver observer) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
			if (observer != null) {
				observer.onProgress(total);
			}
		}
		return total;
	}
}
