/*
 * Creates a named subfolder in the first locked folder and stamps both the new folder and the
 * parent with owner data. The constructor migrates the parent, normalizes the name and builds the
 * subset filter and inserter, which addStages registers after the base stages. applyTransition
 * fails on a name clash; otherwise it creates the child, locks it, hands it to the inserter and
 * records its key for isSettled.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.codec2.Serializer;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import app.conflict.NameExistsException;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import errors.ElementDeletedException;
import errors.NamedKeyExceptionA;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.queue.Transaction;
import app.resources.Messages;
import app.state.SubsetFilter;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Creates a subfolder with the given name in a folder.
 */
public class CreateFolderTransaction extends Transaction
{
	private String name;
	/**
	 * Set only in applyTransition; isSettled asserts it is non-null.
	 */
	private ElementKey createdItem;
    private ChildInserter linkSet;
    private FileName folder;
	/**
	 * Timestamp for the parent folder's stamp; 0 falls back to the subset filter's revision, as
	 * the child's timestamp does.
	 */
	private long fallbackTimestamp;
	private SubsetFilter progress;

	private long timestamp;
	private ElementKey item;

	public CreateFolderTransaction(final FileNode parent, final FileName folder,
		final long timestamp, final long fallbackTimestamp ) throws ElementDeletedException {
		super(parent);
		// The base class gets the parent as passed, while the inserter is built on the migrated
		// node.
		final FileNode migrated = MigrateNamedChildren.migrate (parent);	
		
		this.folder = folder.normalized();
		this.timestamp = timestamp;
		// The parent's owner key seeds the subset filter, whose revision serves as the fallback
		// timestamp.
		this.item = parent.getOwner();
		this.progress = new SubsetFilter (this.item);
		this.linkSet = ChildInserter.createInserter (this.folder, migrated);
		this.fallbackTimestamp = fallbackTimestamp;
	}


	public final ElementKey isSettled() {
		assert this.createdItem != null;
		return this.createdItem;
	}


	@Override
	public final void addStages(final ArrayList<TargetFinder> visitors) {
		super.addStages(visitors);
		visitors.add(this.linkSet);
		visitors.add (this.progress);
	}

	@Override
	public final String getName() {
		return Messages.translate("Transaction.113");
	}


	@Override
	protected final void applyTransition(final LockSet locked) throws NamedKeyExceptionA,
			ItemConflictException, NameExistsException, GenericTransactionException
	{
		final EncryptedFolder folder = (EncryptedFolder)locked.getEntries()[0];
		// A resolved name throws NameExistsException before anything is created.
		final ElementKey existingTarget = this.linkSet.resolveName(folder, this.folder);
		if (existingTarget != null) {
			throw new NameExistsException(existingTarget);
		}
		// createChild receives the subset filter and the lock set.
		final EncryptedFolder reference = folder.createChild(this.folder, this.progress, locked);
		// a zero timestamp falls back to the current revision
		reference.setOwner(getLoginName(), this.rootId,
				this.timestamp == 0 ? this.progress.getRevision() : this.timestamp);
		this.createdItem = reference.getOwner();
		reference.setLabelChecked(this.name);
		locked.addElement(reference);

		// The inserter gets the journal, the name and the new key only after the child has joined
		// the lock set.
		this.linkSet.removeChild(folder, folder.openJournal(locked), this.folder, this.createdItem);
		// Example: fallbackTimestamp 0 stamps the parent with progress.getRevision(), and any
		// other value is used as is.
		folder.setOwner (getLoginName(), this.rootId,
				this.fallbackTimestamp == 0 ? this.progress.getRevision() : this.fallbackTimestamp);
		assert (this.createdItem.matchesAnyType (CodeSets.codeSetA));
	}

    @Override
    public final short getTypeId() {
        return 113;
    }

    public CreateFolderTransaction () { }

    /**
     * Adds no fields of its own: every tag goes to addExtraField and writeFields writes an empty
     * group, so folder, name and both timestamps are not in the stream.
     */
    @Override
    public final int readFields(final ByteBuffer buffer) {
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId(buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            default:
                addExtraField(buffer, pk, cid, fmt_);
                break;
            }
            
            readExtraField(buffer, ok, pk, cid);
        }
        
        return fmt_ + 1;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        final int fieldCount_ = super.writeFields(buffer);
        final int position = writeLengthPlaceholder(buffer);
        // Writes a group with a count of 0, which matches readFields sending every tag to
        // addExtraField.
        writeFieldGroup(buffer, (byte) 0, position, fieldCount_);
        return fieldCount_ + 1;
    }
}
