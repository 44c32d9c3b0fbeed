package app.content;

import app.security.SymmetricKey;
import hashing.Hash160;
import localcache.LocalFileCache;
import protocol.GeneralException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A content held in the local file cache under its hash. Subclasses keep the bytes (in the
 * content store, in a file of blocks); a file may also point at external plain data that holds the
 * same content. The cache keeps the state written by writeTo and reads it back with create.
 */
public abstract class LocalFile {

  /** Bit of flags: the content is complete. */
  protected static final int COMPLETE = 8;
  private static final int NEEDED = 1;
  private static final int EVICTABLE = 2;

  protected final LocalFileCache fileOwner;
  protected final Hash160 name;
  protected long fileSize;
  protected byte flags;
  protected boolean queued;
  protected ExternalFileData externalData;
  private long touchTime;
  private int users;

  protected LocalFile(LocalFileCache fileOwner, Hash160 name, long fileSize) {
    this.fileOwner = fileOwner;
    this.name = name;
    this.fileSize = fileSize;
    this.touchTime = System.currentTimeMillis();
  }

  /** Reads the state that writeTo wrote after the type byte. */
  protected LocalFile(LocalFileCache fileOwner, ByteBuffer in) {
    this.fileOwner = fileOwner;
    this.name = Hash160.read(in);
    this.fileSize = in.getLong();
    this.flags = in.get();
    this.touchTime = in.getLong();
    if (in.get() != 0) {
      byte[] path = new byte[in.getShort()];
      in.get(path);
      SymmetricKey key = SymmetricKey.deserialize(in);
      try {
        this.externalData = new ExternalFileData(new File(new String(path, java.nio.charset.StandardCharsets.UTF_8)), key);
      }
      catch (IOException gone) {
        this.externalData = null;
      }
    }
  }

  /** The file whose state starts at in, of the type its first byte names. */
  public static LocalFile create(LocalFileCache owner, ByteBuffer in) {
    byte type = in.get();
    switch (type) {
      case 1:
        return new SoftCachedContent(owner, in);
      case 2:
        return new BlockLocalFile(owner, in);
      default:
        throw new IllegalArgumentException("Unknown local file type " + type);
    }
  }

  public void writeTo(ByteBuffer out) {
    out.put(getFileType());
    name.writeTo(out);
    out.putLong(fileSize);
    out.put(flags);
    out.putLong(touchTime);
    ExternalFileData ext = externalData;
    if (ext != null && ext.getPath() != null) {
      out.put((byte) 1);
      byte[] path = ext.getPath().getBytes(java.nio.charset.StandardCharsets.UTF_8);
      out.putShort((short) path.length);
      out.put(path);
      ext.getChecksum().writeTo(out);
    }
    else {
      out.put((byte) 0);
    }
  }

  protected abstract byte getFileType();

  /** Whether the stored bytes are gone. */
  protected abstract boolean isMissing();

  /** Reads stored bytes at offset into buffer at offset2; -1 past the end. */
  protected abstract int readBytes(byte[] buffer, long offset, int offset2, int length) throws IOException;

  public final Hash160 getName() {
    return name;
  }

  public final long getFileSize() {
    return fileSize;
  }

  public long getDiskSize() {
    return isComplete() ? fileSize : 0L;
  }

  public boolean isComplete() {
    return (flags & COMPLETE) != 0;
  }

  public final boolean isReadable() {
    return isComplete() || hasValidExternal();
  }

  /** Valid unless its stored data went missing: one still being filled (not complete) stays valid. */
  public final boolean isValid() {
    return hasValidExternal() || !isComplete() || !isMissing();
  }

  public final boolean hasValidExternal() {
    ExternalFileData ext = externalData;
    return ext != null && ext.isValid();
  }

  public final String getExternalPath() {
    ExternalFileData ext = externalData;
    return ext == null ? null : ext.getPath();
  }

  public final synchronized boolean isNeeded() {
    return (flags & NEEDED) != 0;
  }

  /** Marks whether the content is still needed (not yet uploaded) and stores the state. */
  public final synchronized void setNeeded(boolean needed) throws ContentAccessException {
    if (needed == isNeeded()) {
      return;
    }
    flags = (byte) (needed ? flags | NEEDED : flags & ~NEEDED);
    try {
      fileOwner.put(this);
    }
    catch (RuntimeException e) {
      throw new ContentAccessException("Could not store the state of " + name, e);
    }
  }

  public final synchronized boolean isEvictable() {
    return (flags & EVICTABLE) != 0;
  }

  public final synchronized void setEvictable(boolean evictable) {
    flags = (byte) (evictable ? flags | EVICTABLE : flags & ~EVICTABLE);
  }

  /** May go from the cache: nobody reads it and it need not be uploaded. */
  public final synchronized boolean isRemovable() {
    return users == 0 && !isNeeded();
  }

  public final long getTouchTime() {
    return touchTime;
  }

  /** Stores the state again and counts as used now. */
  public final synchronized void requeue() {
    queued = false;
    touchTime = System.currentTimeMillis();
    fileOwner.put(this);
  }

  public final synchronized void acquire() {
    users++;
    touchTime = System.currentTimeMillis();
  }

  public final synchronized void release() {
    assert users > 0 : name;
    users--;
  }

  public final synchronized boolean isInUse() {
    return users > 0;
  }

  public boolean hasDataAt(long position) {
    return isReadable() && position <= fileSize;
  }

  /** Waits at most millis until data at position is there. */
  public final synchronized void awaitData(long millis, long position) throws GeneralException, InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!hasDataAt(position)) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        throw new GeneralException("No data at " + position + " of " + name);
      }
      wait(left);
    }
  }

  protected final synchronized void wakeWaiters() {
    notifyAll();
  }

  /** Takes the plain data of this content; completed says that the content is complete too. */
  public synchronized void importData(ExternalFileData external, ByteContent source, boolean completed) throws IOException {
    if (external != null) {
      externalData = external;
      fileSize = external.getSize();
    }
    if (completed) {
      flags |= COMPLETE;
    }
    wakeWaiters();
  }

  public final synchronized void attachExternal(ExternalFileData external) throws IOException {
    externalData = external;
    wakeWaiters();
    requeue();
  }

  /** Reads plain data from the external file when there is one, else the stored bytes. */
  public synchronized int read(SymmetricKey key, byte[] buffer, long offset, int offset2, int length) throws IOException {
    touchTime = System.currentTimeMillis();
    if (hasValidExternal()) {
      return externalData.read(buffer, offset, offset2, length);
    }
    return readBytes(buffer, offset, offset2, length);
  }

  protected void closeFiles() throws IOException {
    queued = false;
  }

  /** Drops the stored bytes; fails while the file is read. */
  public void deleteFile() throws FileBusyException {
    synchronized (this) {
      if (users > 0) {
        throw new FileBusyException(name + " is in use");
      }
    }
    try {
      closeFiles();
    }
    catch (IOException e) {
      throw new FileBusyException(name + ": " + e.getMessage());
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + name + ", size " + fileSize + ", flags " + flags;
  }
}
