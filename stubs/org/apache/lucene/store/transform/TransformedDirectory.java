// Stand-in for the Lucene store transform package (no registry serves it): a directory that keeps
// each file of the search index transformed (encrypted) in another directory.
package org.apache.lucene.store.transform;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.transform.algorithm.ReadDataTransformer;
import org.apache.lucene.store.transform.algorithm.StoreDataTransformer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Each file is written whole through the store transformer when its output closes, and read back
 * whole through the read transformer. A stored file holds the store transformer's config, the plain
 * length and the transformed bytes. Locks are the wrapped directory's.
 */
public class TransformedDirectory extends Directory {

	private final Directory dir;
	private final StoreDataTransformer store;
	private final ReadDataTransformer read;

	public TransformedDirectory(Directory dir, StoreDataTransformer store, ReadDataTransformer read) {
		this.dir = dir;
		this.store = store;
		this.read = read;
	}

	@Override
	public String[] listAll() throws IOException {
		return dir.listAll();
	}

	@Override
	public boolean fileExists(String name) throws IOException {
		return dir.fileExists(name);
	}

	@Override
	@Deprecated
	public long fileModified(String name) throws IOException {
		return dir.fileModified(name);
	}

	@Override
	@Deprecated
	public void touchFile(String name) throws IOException {
		dir.touchFile(name);
	}

	@Override
	public void deleteFile(String name) throws IOException {
		dir.deleteFile(name);
	}

	@Override
	public long fileLength(String name) throws IOException {
		IndexInput in = dir.openInput(name);
		try {
			int configLength = in.readInt();
			in.seek(4 + configLength);
			return in.readLong();
		} finally {
			in.close();
		}
	}

	@Override
	public IndexOutput createOutput(String name) throws IOException {
		return new Output(name);
	}

	@Override
	public IndexInput openInput(String name) throws IOException {
		IndexInput in = dir.openInput(name);
		byte[] plain;
		try {
			byte[] config = new byte[in.readInt()];
			in.readBytes(config, 0, config.length);
			int plainLength = (int) in.readLong();
			byte[] data = new byte[in.readInt()];
			in.readBytes(data, 0, data.length);
			plain = new byte[plainLength];
			if (plainLength > 0) {
				synchronized (read) {
					read.setConfig(config);
					int n = read.transform(data, 0, data.length, plain, plain.length);
					if (n != plainLength) {
						throw new IOException("Could not read " + name + ": " + n + " of " + plainLength + " bytes");
					}
				}
			}
		} finally {
			in.close();
		}
		return new Input(name, plain);
	}

	@Override
	public Lock makeLock(String name) {
		return dir.makeLock(name);
	}

	@Override
	public void clearLock(String name) throws IOException {
		dir.clearLock(name);
	}

	@Override
	public LockFactory getLockFactory() {
		return dir.getLockFactory();
	}

	@Override
	public String getLockID() {
		return dir.getLockID();
	}

	@Override
	public void close() throws IOException {
		dir.close();
	}

	/** Collects a file's bytes and stores them transformed on close. */
	private final class Output extends IndexOutput {
		private final String name;
		private byte[] data = new byte[1024];
		private int length;
		private int position;
		private boolean closed;

		Output(String name) {
			this.name = name;
		}

		@Override
		public void writeByte(byte b) {
			ensure(position + 1);
			data[position++] = b;
			length = Math.max(length, position);
		}

		@Override
		public void writeBytes(byte[] b, int offset, int count) {
			ensure(position + count);
			System.arraycopy(b, offset, data, position, count);
			position += count;
			length = Math.max(length, position);
		}

		private void ensure(int size) {
			if (size > data.length) {
				data = Arrays.copyOf(data, Math.max(size, data.length * 2));
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			byte[] out = new byte[length + 4096];
			byte[] config;
			int n;
			synchronized (store) {
				n = length == 0 ? 0 : store.transform(data, 0, length, out, out.length);
				config = store.getConfig();
			}
			IndexOutput target = dir.createOutput(name);
			try {
				target.writeInt(config.length);
				target.writeBytes(config, config.length);
				target.writeLong(length);
				target.writeInt(n);
				target.writeBytes(out, 0, n);
			} finally {
				target.close();
			}
		}

		@Override
		public long getFilePointer() {
			return position;
		}

		@Override
		public void seek(long pos) {
			position = (int) pos;
		}

		@Override
		public long length() {
			return length;
		}
	}

	/** Serves a file's plain bytes from memory. */
	private static final class Input extends IndexInput {
		private final byte[] data;
		private int position;

		Input(String name, byte[] data) {
			super("TransformedDirectory(" + name + ")");
			this.data = data;
		}

		@Override
		public byte readByte() throws IOException {
			if (position >= data.length) {
				throw new IOException("read past EOF");
			}
			return data[position++];
		}

		@Override
		public void readBytes(byte[] b, int offset, int count) throws IOException {
			if (position + count > data.length) {
				throw new IOException("read past EOF");
			}
			System.arraycopy(data, position, b, offset, count);
			position += count;
		}

		@Override
		public void close() {
		}

		@Override
		public long getFilePointer() {
			return position;
		}

		@Override
		public void seek(long pos) {
			position = (int) pos;
		}

		@Override
		public long length() {
			return data.length;
		}
	}
}
