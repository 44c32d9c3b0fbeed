package app.content;

import app.upload3.FragmentationParameters;
import hashing.Hash160;
import localcache.LocalFileCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A content kept in a file of its own in the cache's large directory, filled block by block.
 */
public final class BlockLocalFile extends LocalFile {

  private final FragmentationParameters fragmentation;
  private long dataLength;

  public BlockLocalFile(LocalFileCache owner, Hash160 name, FragmentationParameters fragmentation, long size) {
    super(owner, name, size);
    this.fragmentation = fragmentation;
  }

  BlockLocalFile(LocalFileCache owner, ByteBuffer in) {
    super(owner, in);
    this.fragmentation = in.get() != 0 ? FragmentationParameters.read(in) : null;
  }

  @Override
  public void writeTo(ByteBuffer out) {
    super.writeTo(out);
    if (fragmentation != null) {
      out.put((byte) 1);
      fragmentation.write(out);
    }
    else {
      out.put((byte) 0);
    }
  }

  @Override
  protected byte getFileType() {
    return 2;
  }

  private File getFile() {
    return new File(fileOwner.getLargeDir(), name.toString());
  }

  /** Takes the length of the data already in the file. */
  public synchronized void loadFromFile() throws IOException {
    File file = getFile();
    if (!file.isFile()) {
      throw new IOException("No file for " + name);
    }
    dataLength = file.length();
    if (dataLength >= fileSize) {
      flags |= COMPLETE;
    }
    wakeWaiters();
  }

  public synchronized long getDataLength() {
    return dataLength;
  }

  @Override
  public synchronized boolean hasDataAt(long position) {
    return position < dataLength || super.hasDataAt(position);
  }

  @Override
  public synchronized void importData(ExternalFileData external, ByteContent source, boolean completed) throws IOException {
    if (source != null && source.data != null) {
      try (RandomAccessFile file = new RandomAccessFile(getFile(), "rw")) {
        file.setLength(0);
        file.write(source.data);
      }
      dataLength = source.data.length;
    }
    super.importData(external, source, completed);
  }

  @Override
  protected boolean isMissing() {
    return dataLength > 0 && !getFile().isFile();
  }

  @Override
  protected int readBytes(byte[] buffer, long offset, int offset2, int length) throws IOException {
    long available = getDataLength();
    if (offset >= available) {
      return -1;
    }
    int count = (int) Math.min(length, available - offset);
    try (RandomAccessFile file = new RandomAccessFile(getFile(), "r")) {
      file.seek(offset);
      file.readFully(buffer, offset2, count);
    }
    return count;
  }

  @Override
  public void deleteFile() throws FileBusyException {
    super.deleteFile();
    File file = getFile();
    if (file.exists() && !file.delete()) {
      throw new FileBusyException("Could not delete " + file);
    }
    synchronized (this) {
      dataLength = 0;
      flags &= ~COMPLETE;
    }
  }
}
