/*
 * Transaction that replaces an entry's attachments. It removes every child under the attachment
 * type codes, adds a BlobElement for each non-null preview chunk and sets the entry's tag from
 * link. For a VersionedEntry with a preview record, it also swaps the pending change and sets the
 * payload. create builds the preview and metadata from a file and tolerates failures in either,
 * and the lock stages add the selector and an AttachmentLockHandler, which fills keys for
 * getDependencyKeys. Only changeData is serialized.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.Link;
import message2.ChangeSet;
import app.codec2.Serializer;
import app.cache4.DiskCache;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.VersionedEntry;
import filefilter.BlobElement;
import files.FileEntry;
import app.lock.rule.TargetFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import media.extras.Extras;
import app.policy.KeyedSelector;
import app.queue.Transaction;
import app.resources.Messages;
import app.runtime.RuntimeContext;
import app.serial.reader.BaseMessage;
import session.SessionView;
import app.transaction.LockSet;
import app.upload3.ContentRecord;
import app.upload3.PreviewGenerator;
import protocol.QuotaExceededException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SetAttachmentsTransaction extends Transaction {
  private static final Logger log = LoggerFactory.getLogger(SetAttachmentsTransaction.class);
  List<ElementKey> keys;
  private Link link;
  private byte[][] chunks;
  byte[] chunkKeys;
  private ChangeSet changeData;
  private ContentRecord record;
  private Extras extras;
  private KeyedSelector selector;

  
  /**
   * A null file gives a transaction with no preview, chunks or extras. Preview and metadata are
   * built in separate tries, so a failure in one keeps the other. Inside the preview try, values
   * assigned before a failure stay set: if getPreviewChunks throws, components is kept while
   * chunks and chunkKeys stay null.
   */
  public static SetAttachmentsTransaction create(SessionView session, VersionedEntry element, FileEntry file)
          throws QuotaExceededException {
    Extras extras = null;
    ContentRecord components = null;
    byte[][] chunks = null;
    byte[] chunkKeys = null;
    if (file != null) {
      try {
        DiskCache cache = DomainApplication.getCache().getStore();
        PreviewGenerator generator = new PreviewGenerator(cache, null, element.getFileName().getValue(), file, file.getLastModified(), 0, null, session.getSettings());
        components = generator.getPreview();
        chunks = generator.getPreviewChunks();
        chunkKeys = generator.getPreviewBytes();
      } catch (Exception e2) {
        log.debug("");
      }
      try {
        extras = DomainApplication.getMetadataFactory().openStream(file, element.getFileName().getValue());
      } catch (Exception e2) {
        log.debug("");
      }
    }
    return new SetAttachmentsTransaction(session, element, components, chunks, chunkKeys, extras);
  }

  /**
   * First delegates to the three-argument constructor, which calls super(element), so the repeated
   * assignments store the same values. The selector is keyed by rootId as it stands after that
   * superclass constructor has run.
   */
  private SetAttachmentsTransaction(SessionView session, VersionedEntry element, ContentRecord fileRecord,
                                    byte[][] chunks, byte[] chunkKeys, Extras extras) throws QuotaExceededException {
    this(element, chunks, chunkKeys);
    this.link = null;
    this.chunks = chunks;
    this.chunkKeys = chunkKeys;
    // changeData exists only when a preview record does. Without one, getCompletionHook returns
    // null and writeFields writes no field.
    changeData = fileRecord != null ? new ChangeSet(session, RuntimeContext.currentApp().getClientId()) : null;
    this.record = fileRecord;
    this.extras = extras;
    this.selector = new KeyedSelector(rootId);
  }

  /**
   * Leaves changeData and selector null, and addStages skips a null selector.
   */
  private SetAttachmentsTransaction(BaseEntry element, byte[][] chunks, byte[] chunkKeys) {
    super(element);
    this.link = null;
    this.chunks = chunks;
    this.chunkKeys = chunkKeys;
    this.record = null;
    this.extras = null;
  }

  public final void addStages(ArrayList<TargetFinder> list) {
    super.addStages(list);
    if (this.selector != null) {
      list.add(this.selector);
    }
    list.add(new AttachmentLockHandler(this));
  }

  /**
   * Returns null rather than an empty array when no keys were found. keys is assigned only by
   * AttachmentLockHandler.findTargets, so calling this before that stage runs throws
   * NullPointerException.
   */
  public final ElementKey[] getDependencyKeys() {
    return (this.keys.isEmpty()) ? null : this.keys.toArray(new ElementKey[this.keys.size()]);
  }

  public final String getDisplayName() {
    return Messages.translate("Transaction.119");
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    BaseEntry baseEntry = (BaseEntry)arrayOfElement[0];
    // The old attachments of every attachment type are dropped from the slots before any blob.
    for (byte b : CodeSets.attachmentTypes)
      baseEntry.getSlots().removeAllByKey(b);

    // A null chunks array adds no blobs. Each non-null chunk i is paired with chunkKeys[i], so
    // chunkKeys must be at least as long as chunks. For example, chunks {a, null, c} adds two
    // blobs, keyed by chunkKeys[0] and chunkKeys[2].
    if (this.chunks != null) {
      for (int i = 0; i < this.chunks.length; i++) {
        if (this.chunks[i] == null)
          continue;
        BlobElement blobElement = new BlobElement(baseEntry, this.chunks[i], this.chunkKeys[i]);
        baseEntry.getSlots().addChild(blobElement.getOwner());
        paramLockSet.addElement(blobElement);
      }

    }

    // Runs on every path. Each constructor here leaves link null, so the tag is set to null unless
    // link is assigned elsewhere.
    baseEntry.setTag(this.link);
    // The old pending data is dropped before the new record is set, both calls using the same
    // changeData and selector. extras, possibly null, becomes the payload only on this path.
    if (baseEntry instanceof VersionedEntry && this.record != null) {
      ((VersionedEntry)baseEntry).dropPending(this.changeData, this.selector);
      ((VersionedEntry)baseEntry).setPending(this.changeData, this.record, this.selector);
      baseEntry.setPayload(this.extras);
    }
  }

  public final short getTypeId() {
    return 119;
  }

  /**
   * Non-null only when create found a preview record or readFields restored the field.
   */
  protected final ChangeSet getCompletionHook() {
    return this.changeData;
  }

  public SetAttachmentsTransaction() {}

  /**
   * Restores changeData from its tag only. record, chunks, extras and the other fields are not on
   * the wire, so a deserialized instance keeps their defaults.
   */
  public final int readFields(ByteBuffer in) {
	    int c = super.readFields(in);
	    byte fields = in.get();
	    for (int i = 0; i < fields; i++) {
	      int wireType = Serializer.readWireType(in);
	      int leftFrame;
	      leftFrame = in.getInt();
	      int frameBytes = in.position();
	      switch (leftFrame) {
	        case 3496543:
	          this.changeData = ((ChangeSet)BaseMessage.deserialize(in));
	          break;
	        default:
	          readUnknownField(in, wireType, leftFrame, c);
	          break;
	      }
	      readExtraField(in, frameBytes, wireType, leftFrame);
	    }
	    return c + 1;
	  }
  
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;

	    int fieldCountPos = writeLengthPlaceholder(bb);
	    // Written only when non-null, matching the single tag that readFields reads.
	    if (changeData != null) {
	      count++;
	      int pos = writeHeaderPlaceholder(bb, 3496543);
	      changeData.toBytes(bb);
	      patchLength(bb, pos);
	    }

	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }
}
