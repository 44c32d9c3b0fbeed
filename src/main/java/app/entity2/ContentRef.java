package app.entity2;

import app.access.ElementKey;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import codec.ServerClock;
import store.content.Content;
import stream.transfer.ByteArrayDigestSource;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A reference from an entry to one version of its content: the content, the key it is encrypted
 * with, the owner and node it was stored for, its size and its time. A reference stays marked while
 * its content is still on its way (an upload), and it is kept in the cache once flushed.
 */
public class ContentRef implements Cloneable {

  private static final byte MARKED = 1;
  private static final byte FLUSHABLE = 2;

  private Content content;
  private SymmetricKey key;
  private ElementKey owner;
  private ElementKey node;
  private long size;
  private long time;
  private byte flags;

  public ContentRef(Content content, SymmetricKey key, ElementKey owner, ElementKey node, long size) {
    this.content = content;
    this.key = key;
    this.owner = owner;
    this.node = node;
    this.size = size;
    // a new version is made now: VersionedEntry.initialize takes this time as the entry's
    // modification date
    this.time = ServerClock.currentTime();
    this.flags = MARKED;
  }

  public final Content getContent() {
    return content;
  }

  public final SymmetricKey getKey() {
    return key;
  }

  public final long getSize() {
    return size;
  }

  public final long getFlags() {
    return flags;
  }

  /** The node this content was stored for. */
  public final ElementKey getSourceKey() {
    return node;
  }

  public final ElementKey getContentKey() {
    return node;
  }

  /** A reference covers its content from the start. */
  public final long getAddress() {
    return 0L;
  }

  public final long getTime() {
    return time;
  }

  public final void setTime(long time) {
    this.time = time;
  }

  public boolean isInline() {
    return content != null && content.isDataInline();
  }

  public final boolean isLocal() {
    return isInline();
  }

  public final boolean isValid() {
    return content != null && key != null;
  }

  /** The content is there to be read: it is valid and no longer on its way. */
  public final boolean isAvailable() {
    return isValid() && !isMarked();
  }

  public final boolean isMarked() {
    return (flags & MARKED) != 0;
  }

  /** Clears the mark once the content arrived; true if it was marked. */
  public final boolean unmark() {
    boolean was = isMarked();
    flags &= ~MARKED;
    return was;
  }

  public final void flush() {
    flags |= FLUSHABLE;
  }

  public final boolean isFlushable() {
    return (flags & FLUSHABLE) != 0;
  }

  /**
   * The content may not go while it is still on its way to a user other than the one it comes from
   * (its node): the uploader's own client is still sending it.
   */
  public final boolean isLockedFor(MetaProvider provider, ElementKey user) {
    return isMarked() && !user.equals(node);
  }

  /** The content can be used at once: it is valid and not locked on its way to this user. */
  public final boolean accepts(MetaProvider provider, ElementKey user) {
    return isValid() && !isLockedFor(provider, user);
  }

  public final boolean isDeletable() {
    return !isMarked();
  }

  /** Binds the reference to the entry that keeps it: its user, node and time. */
  public final void bind(ElementKey user, ElementKey origin, long weight) {
    this.owner = user;
    if (origin != null) {
      this.node = origin;
    }
    this.time = weight;
  }

  /** Whether file already holds this content: same size as the content. */
  public final boolean matchesFile(File file, ByteArrayDigestSource settings) {
    return file.isFile() && content != null && file.length() == content.getSize();
  }

  public final ContentRef copy() {
    try {
      ContentRef copy = (ContentRef) super.clone();
      copy.content = content == null ? null : content.copy();
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public final void write(ByteBuffer buffer) {
    content.toBytes(buffer);
    key.writeTo(buffer);
    owner.write(buffer);
    node.write(buffer);
    buffer.putLong(size);
    buffer.putLong(time);
    buffer.put(flags);
  }

  public final void writeTo(ByteBuffer buffer) {
    write(buffer);
  }

  public static ContentRef read(ByteBuffer buffer) {
    Content content = Content.fromBuffer(buffer);
    SymmetricKey key = SymmetricKey.deserialize(buffer);
    ElementKey owner = ElementKey.read(buffer);
    ElementKey node = ElementKey.read(buffer);
    ContentRef ref = new ContentRef(content, key, owner, node, buffer.getLong());
    ref.time = buffer.getLong();
    ref.flags = buffer.get();
    return ref;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ContentRef && content != null && content.equals(((ContentRef) other).content);
  }

  @Override
  public int hashCode() {
    return content == null ? 0 : content.hashCode();
  }

  @Override
  public String toString() {
    return "ContentRef " + content + ", node " + node + ", size " + size;
  }
}
