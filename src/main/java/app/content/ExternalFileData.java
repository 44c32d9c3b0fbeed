package app.content;

import app.block.Block;
import app.security.SymmetricKey;
import files.FileEntry;
import stream.transfer.DigestSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Plain data of a content that lives outside the cache: a user's file or bytes in memory, with the
 * key (checksum) its encrypted form is made with. The key is the digest of the data's blocks.
 */
public final class ExternalFileData {

  private static final int BLOCK_SIZE = 131072;

  private final String path;
  private final byte[] data;
  private final long size;
  private final SymmetricKey checksum;
  private final long lastModified;

  /** The bytes read from file. */
  public ExternalFileData(FileEntry file, byte[] bytes, DigestSource digestSource) {
    this(bytes.length, file.getPath(), bytes, digestSource, file.getLastModified());
  }

  /** Bytes that exist in memory only. */
  public ExternalFileData(long size, byte[] bytes, DigestSource digestSource) {
    this(size, null, bytes, digestSource, 0L);
  }

  public ExternalFileData(long size, String path, byte[] bytes, DigestSource digestSource) {
    this(size, path, bytes, digestSource, 0L);
  }

  private ExternalFileData(long size, String path, byte[] bytes, DigestSource digestSource, long lastModified) {
    this.size = size;
    this.path = path;
    this.data = bytes;
    this.checksum = digestSource.digest(toBlocks(bytes));
    this.lastModified = lastModified;
  }

  /** A file on disk that holds the plain data of a content encrypted with key. */
  public ExternalFileData(File file, SymmetricKey key) throws IOException {
    if (!file.isFile()) {
      throw new IOException("Not a file: " + file);
    }
    this.path = file.getPath();
    this.data = null;
    this.size = file.length();
    this.checksum = key;
    this.lastModified = file.lastModified();
  }

  private static Block[] toBlocks(byte[] bytes) {
    int count = Math.max(1, (bytes.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
    Block[] blocks = new Block[count];
    for (int i = 0; i < count; i++) {
      int from = i * BLOCK_SIZE;
      blocks[i] = new Block(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + BLOCK_SIZE)));
    }
    return blocks;
  }

  public SymmetricKey getChecksum() {
    return checksum;
  }

  public long getSize() {
    return size;
  }

  public String getPath() {
    return path;
  }

  /** Still usable: in memory, or a file that was not changed since. */
  public boolean isValid() {
    if (data != null) {
      return true;
    }
    File file = new File(path);
    return file.isFile() && file.length() == size && file.lastModified() == lastModified;
  }

  /** Reads up to length bytes at position into buffer at offset; -1 past the end. */
  public int read(byte[] buffer, long position, int offset, int length) throws IOException {
    if (position >= size) {
      return -1;
    }
    int count = (int) Math.min(length, size - position);
    if (data != null) {
      System.arraycopy(data, (int) position, buffer, offset, count);
      return count;
    }
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      file.seek(position);
      file.readFully(buffer, offset, count);
    }
    return count;
  }

  public void readFully(byte[] buffer, long position, int length) throws IOException {
    if (read(buffer, position, 0, length) != length) {
      throw new IOException("Short read of " + path + " at " + position);
    }
  }
}
