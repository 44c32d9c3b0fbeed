/*
 * Adds a prepared upload to a folder as a new entry and saves the transaction's result fields.
 * create migrates the folder, checks the file size and runs the upload preparation. It then passes
 * the prepared content, thumbnail, preview chunks and metadata to the private constructor. Under
 * lock, applyTransition checks the name, builds a VersionedEntry with one blob element per preview
 * chunk and stamps the folder's owner data. onCompleted schedules the returned child link for
 * posting and may submit a report snapshot. readFields and writeFields carry retryCount,
 * createdItem, attachment and fileInfo.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.cache4.DiskCache;
import message2.ChangeSet;
import app.codec2.Serializer;
import app.codec2.TaskAbortedException;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import app.conflict.NameExistsException;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity2.ChildLink;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import app.events.TaskObserver;
import app.fault.AbortException;
import app.lock.rule.TargetFinder;
import app.message.SessionSnapshot;
import app.notify.NotificationListener;
import app.policy.ChildInserter;
import app.policy.KeyedSelector;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.reports.ReportBatcher;
import app.resources.Messages;
import app.runtime.RuntimeContext;
import app.serial.reader.BaseMessage;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import app.upload3.ContentRecord;
import app.upload3.FileSizeExceededException;
import filefilter.BlobElement;
import files.FileEntry;
import media.extras.Extras;
import protocol.QuotaExceededException;
import session.SessionView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Adds an uploaded file as a new entry of a folder. */
public class AddFileTransaction extends Transaction
{
	/** Key of the entry created by this transaction. */
	private ElementKey createdItem;
	/**
	 * Generation of the new entry, copied from it in applyTransition; writeFields always writes
	 * it, even when it is zero.
	 */
	private int retryCount;
	private KeyedSelector eventListener;
	private ChildInserter linkSet;
	/**
	 * Normalized name of the new entry. applyTransition looks it up in the parent folder, and
	 * getName shows it.
	 */
	private FileName folder;
	private SubsetFilter itemSet;
	/**
	 * Link returned by VersionedEntry.initialize; onCompleted schedules it for posting only when
	 * it is non-null.
	 */
	private ChildLink attachment;

	/**
	 * Its onComplete runs first in applyTransition. A TaskAbortedException from it becomes an
	 * AbortException, before anything in the folder changes.
	 */
	private TaskObserver preCheck;


	/** true to keep an existing entry with the same name, instead of raising a {@link NameExistsException}. */
	private boolean existingAllowed;


	/** Timestamp for the parent folder; the revision of {@link #itemSet} is used when null. */
	private Long timestamp;


	/** Change set handed to the new entry and returned as completion hook. */
	private ChangeSet fileInfo;


	/** Content records of the uploaded file and its thumbnail. */
	private ContentRecord primaryCache, secondaryCache;


	/** Preview chunks and their tags, each stored as a blob element. */
	private byte[][] chunks;
	private byte[] chunkTags;
	/** Directory flag of the uploaded entry. */
	private boolean replace;


	/**
	 * Metadata from the upload preparation, handed unchanged to VersionedEntry.initialize.
	 */
	private Extras hashes;


	/**
	 * Prepares the given file for upload and creates a transaction adding it to the folder.
	 */
	public static AddFileTransaction create(final SessionView session, final EncryptedFolder node, final FileName fileName,
		final FileEntry fileEntry,
		final TaskObserver preCheck) throws QuotaExceededException,
		FileSizeExceededException, ElementDeletedException, IOException, InterruptedException
	{
		// The folder is migrated and the size checked before the file is prepared.
		final EncryptedFolder folder = (EncryptedFolder) MigrateNamedChildren.migrate (node);
		// The size check runs before the disk cache is touched, so an oversized file throws
		// FileSizeExceededException with no content prepared.
		FileSizeExceededException.checkMaxSize (fileEntry.getName(), fileEntry.getLength());
		final DiskCache arena = DomainApplication.getCache().getStore();
		// Fully qualified because the preparation class shares this class's simple name. It works
		// with the folder's key cache and the session settings, and its getters supply the content
		// below.
		final app.upload3.AddFileTransaction sink = new app.upload3.AddFileTransaction
			(arena, preCheck, fileName.getName(), folder.getKeyCache(), fileEntry, session.getSettings(), true);

		return new AddFileTransaction(session, folder, null, fileName.normalized(),
			sink.getResult(), sink.getThumbnail(),
				sink.getPreviewChunks(), sink.getPreviewBytes(),
				sink.getMetadata(), fileEntry.isDirectory(), preCheck );
	}

	private AddFileTransaction(final SessionView session,
		final EncryptedFolder node, final Long timestamp, final FileName fileName,
		final ContentRecord primaryCache, final ContentRecord thumbnailCache,
		final byte[][] chunks, final byte[] chunkTags,
		final Extras hashes,
		final boolean replace, final TaskObserver preCheck) throws QuotaExceededException {
		// Only the folder's keys are collected, so locked.getEntries()[0] in applyTransition is
		// this folder.
		super (node.getSession(), node.getUser(),collectKeysSilently (new Element[] { node }));
		// Preview chunk i is stored with tag i; applyTransition loops over chunkTags and indexes
		// chunks with the same counter.
		assert (chunks == null
		       ||
		       (chunkTags != null
		       && (chunks.length == chunkTags.length))
		       );
		this.fileInfo = new ChangeSet (session,
		                                RuntimeContext.currentApp().getClientId()
		                                );
		this.folder = fileName;
		this.itemSet   = new SubsetFilter (node.getOwner());
		this.primaryCache = primaryCache;
		this.replace = replace;
		this.chunks  = chunks;
		this.chunkTags = chunkTags;

		this.secondaryCache = thumbnailCache;
		this.hashes = hashes;

		// Neither this constructor nor readFields sets these otherwise. A name clash therefore
		// throws, and the folder stamp uses the itemSet revision.
		this.timestamp = null;
		this.existingAllowed = false;
		this.preCheck = preCheck;
		// Selector keyed by the rootId of the base transaction, later passed to
		// VersionedEntry.initialize.
		this.eventListener = new KeyedSelector (this.rootId);
		// One inserter serves the stage list, the name resolution and the linking of the new
		// entry.
		this.linkSet = ChildInserter.createInserter (fileName, node);
	}


	@Override
	public final void addStages(final ArrayList<TargetFinder> helpers) {
		// Stage order: base stages first, then the inserter, the subset filter and the selector.
		super.addStages(helpers);
		helpers.add (this.linkSet);
		helpers.add (this.itemSet);
		helpers.add (this.eventListener);
	}


	@Override
    public ElementKey[] getDependencyKeys() {
		return null;
	}


	@Override
	protected final void applyTransition(final LockSet locked)
		throws NamedKeyExceptionA, AbortException, ItemConflictException, NameExistsException, GenericTransactionException
	{
		if (preCheck != null) {
			try { preCheck.onComplete(); }
			catch(final TaskAbortedException ex) { throw new AbortException(); }
		}
		final EncryptedFolder folder = (EncryptedFolder)locked.getEntries()[0];
		// When findNodeId finds the name, existingAllowed decides between re-adding that key and
		// throwing. When it finds nothing, the inserter's resolveName gets a second look, and a
		// hit there throws whatever existingAllowed says.
		ElementKey existingTarget = folder.findNodeId(this.folder);
		if (existingTarget != null) {
			if (!this.existingAllowed) {
				throw new NameExistsException(existingTarget);
			} else {
				folder.getChildTable().add(existingTarget);
			}
		} else {
			existingTarget = this.linkSet.resolveName(folder, this.folder);
			if (existingTarget != null) {
				throw new NameExistsException(existingTarget);
			}
		}
		// The entry is built from the locked folder with the name, the directory flag and the
		// subset filter.
		final VersionedEntry mInode = new VersionedEntry(folder, locked, this.folder, this.replace, this.itemSet);
		// The inserter gets the folder's journal for this lock set, the name and the new entry's
		// owner key before the entry joins the lock set.
		this.linkSet.removeChild(folder, folder.openJournal(locked), this.folder, mInode.getOwner());
		locked.addElement (mInode);
		// Example: with timestamp null, the owner stamp takes itemSet.getRevision(); a non-null
		// timestamp would be used as is.
		folder.setOwner (
			getLoginName(), this.rootId, this.timestamp != null ? this.timestamp.longValue() : this.itemSet.getRevision() );
		// isSettled returns this key and writeFields saves it.
		this.createdItem = mInode.getOwner();
		// One BlobElement per chunk is registered in the entry's slots and locked. Example: three
		// chunks with three tags give three blobs. A null or empty chunks array adds none.
		if (this.chunks != null && this.chunks.length > 0) {
			for (int i = 0, t = this.chunkTags.length; i < t; ++i) {
				final BlobElement content = new BlobElement(mInode, this.chunks[i], this.chunkTags[i]);
				mInode.getSlots().addChild (content.getOwner());
				locked.addElement(content);
			}
		}
		// The returned link is kept for onCompleted. The same ChangeSet is also returned by
		// getCompletionHook.
		this.attachment = mInode.initialize(this.fileInfo, getLoginName(), this.rootId,
			this.eventListener, this.primaryCache, this.secondaryCache, this.hashes);
		assert key.equals(mInode.getElementKey());
		
		// Read only after initialize, so the value saved is the generation at that point.
		this.retryCount = mInode.getGeneration();
		// Only a removable entry gets its folder locked and its changes recorded.
		if (mInode.canBeRemoved()) {
			locked.addElement(mInode.getFolder());
			recordChanges(mInode, locked);
		}
	}


	@Override
	protected final ChangeSet getCompletionHook() {
		return this.fileInfo;
	}


	@Override
    public final String getName() {
		return this.folder == null
		       ? Messages.translate("AddFileTransaction.6")
		       : Messages.translate("AddFileTransaction.addingof", this.folder.getName() );
	}


	/**
	 * Null until applyTransition runs or readFields restores createdItem.
	 */
	public final ElementKey isSettled() {
		return this.createdItem;
	}


	@Override
	public final void onCompleted(final MetaTransactionResponse mim, final NotificationListener listener) {
		super.onCompleted (mim, listener);
		
		// An ElementException from the cache lookup or the scheduling is swallowed, after
		// super.onCompleted has already run.
		try {
			// The transaction key paired with the created key is the lookup key of the entry in
			// the session's element cache.
			final KeyPair pair = new KeyPair (this.key, this.createdItem);
			if (this.attachment != null) {
				PostedLinkScheduler.schedulePost(this.session, this.key, this.attachment);
			}
			// A snapshot is submitted only when the response header carries metadata. fileChanged
			// is true when that metadata lists at least one upload.
			if (mim.header != null && mim.header.getMetadata() != null) {
				final VersionedEntry entry = (VersionedEntry) this.session.getElementCache().get(pair);
				final boolean fileChanged = !mim.header.getMetadata()
				                                 .getUploads()
				                                 .isEmpty();
				ReportBatcher.submit (new SessionSnapshot (
					entry.getElementKey().toSortKey(),
					entry.getType3(),
					entry.getTimestamp(),
					fileChanged
				));
			}
		} catch (final ElementException ex) {
			// ignored
		}
	}

	@Override
	public final short getTypeId() {
		return 116;
	}

	/**
	 * Leaves all fields at their defaults; readFields then fills retryCount, createdItem, fileInfo
	 * and attachment.
	 */
	public AddFileTransaction() { }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        // Each field has an id and a four-byte tag. ok marks the start of its data, and
        // readExtraField gets that position after every field, known or not. Unknown tags go to
        // addExtraField.
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId(buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            case 0xF809CE41:
                this.retryCount = Serializer.readInt (buffer);
                break;
            case 0x00019E5F:
                this.createdItem = ElementKey.read(buffer);
                break;
            case 0x00355A5F:
                this.fileInfo = (ChangeSet)BaseMessage.deserialize (buffer);
                break;
            case 0x77AFC6D4:
                this.attachment = ChildLink.read (buffer);
                break;
            default:
                addExtraField(buffer, pk, cid, fmt_);
                break;
            }
            
            readExtraField(buffer, ok, pk, cid);
        }
        
        // Returns one more than the base format, as writeFields returns one more than the base
        // field count.
        return fmt_ + 1;
    }


	@Override
	public final int writeFields(final ByteBuffer buffer) {
		final int fieldCount_ = super.writeFields(buffer);
		// The length and the field count are reserved here and patched by writeFieldGroup.
		// retryCount is always written, so the count starts at 1.
		final int len = writeLengthPlaceholder(buffer);
		byte extraFields = 1;
		final int position = writeHeaderPlaceholder(buffer, 0xF809CE41);
		Serializer.writeInt(this.retryCount, buffer);
		patchLength(buffer, position);

		if (this.createdItem != null) {
		    // Set to 2, not incremented; retryCount is the only field written before this point,
		    // so the result is the same.
		    extraFields = 2;
		    final int position2 = writeHeaderPlaceholder(buffer, 0x00019E5F);
		    
		    this.createdItem.write(buffer);
	            
		    patchLength(buffer, position2);
		}
		
		// Example: with createdItem and fileInfo set but attachment null, extraFields ends at 3.
		if (this.attachment != null) {
		    extraFields++;
		    final int position2 = writeHeaderPlaceholder(buffer, 0x77AFC6D4);
		    
		    this.attachment.write(buffer);
	            
		    patchLength(buffer, position2);
		}
		
		if (this.fileInfo   != null) {
		    extraFields++;
		    final int position2 = writeHeaderPlaceholder(buffer, 0x00355A5F);
		    
		    this.fileInfo.toBytes(buffer);
	            
		    patchLength(buffer, position2);
		}
		
		writeFieldGroup(buffer, extraFields, len, fieldCount_);
		return fieldCount_ + 1;
	}
}
