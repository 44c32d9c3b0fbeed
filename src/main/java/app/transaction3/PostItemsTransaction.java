/*
 * Adds child links to a post group, moving to a fresh group when the current one is full or its
 * slots hold an entry found by tag 25. applyTransition uses the locked group, after fetchRecord,
 * or the meta entry keyed by that group and existing. A fresh group is linked in through the
 * inserter, made the owner key and locked, and leftover entries split from the old group move into
 * it. The stages are the inserter and a TargetLinkStep. Only attachments is saved.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.conflict.GenericTransactionException;
import app.conflict.ItemConflictException;
import app.entity.Element;
import app.entity2.ChildLink;
import app.entity2.PostGroup;
import errors.NamedKeyExceptionA;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Adds links to a post.
 */
public final class PostItemsTransaction extends Transaction
{
    /**
     * When null, the locked group itself is used. Otherwise it is paired with the group's key to
     * fetch a meta entry from the lock set.
     */
    ElementKey existing;

	/**
	 * The links to add.
	 */
	private ChildLink[] attachments;
	private ChildInserter linkSet;


    public PostItemsTransaction (final PostGroup item, final ChildLink[] keys) {
        // Only the group's keys are collected, so getEntries()[0] in applyTransition is this
        // group.
        super (item.getSession(), item.getElementKey(), collectKeysSilently (new Element[] { item }));
        this.attachments = keys;
        this.linkSet = ChildInserter.createInserter (item);
    }


    @Override
    protected final void addStages (final ArrayList<TargetFinder> visitors) {
        super.addStages(visitors);
        visitors.add (this.linkSet);
        // Added after the inserter; the step receives this transaction.
        visitors.add (new TargetLinkStep (this));
    }


    @Override
    public final String getName() {
        return Messages.translate("Transaction.167");
    }


    @Override
    @SneakyThrows(ElementException.class)
    protected final void applyTransition (final LockSet locked) throws
                                                               NamedKeyExceptionA, ItemConflictException, GenericTransactionException
    {
        try {
            final PostGroup logical = (PostGroup)locked.getEntries()[0];

            PostGroup migrated;
            if (this.existing == null) {
                logical.fetchRecord();

                migrated = logical;
            } else {
                migrated = (PostGroup)locked.getMeta (
                    new KeyPair (logical.getElementKey(), this.existing) );
            }

            // start a new post group when the current one cannot take the links
            if (migrated.isFull() || migrated.getSlots().find ((byte)25) != null) {
                // Example: a change count of 4 names the new group "Posted Items 5".
                migrated = new PostGroup (logical,
                    	new FileName ("Posted Items " + (logical.getChangeCount() + 1)),
                     	logical.getOriginKey());

                // The inserter gets the journal, the new name and the new group's owner key before
                // the logical group's owner key is pointed at it.
                this.linkSet.removeChild (logical, logical.openJournal (locked),
                    migrated.getFileName(), migrated.getOwner());
                logical.setOwnerKey (migrated.getOwner());
                locked.addElement (migrated);
            }

            // Each attachment is placed in the chosen group, in array order.
            for (final ChildLink key : this.attachments) {
                placeAttachment (migrated, key);
            }

            if (logical != migrated) {
                // Runs only when a fresh group was created. Entries split off from the old group,
                // bounded by the new group's free slots, are placed the same way.
                for (final ChildLink leftOver : logical.splitEntries (migrated.freeSlots())) {
                    placeAttachment(migrated, leftOver);
                }
            }
        } catch (final InvalidFileNameException ex) {
            // An invalid name from any step is rethrown wrapped in BaseRuntimeException.
            throw new BaseRuntimeException (ex);
        }
    }


    /**
     * Replaces a matching entry when it can. Otherwise it steps the scope to its next version
     * while findNodeId finds its name taken, then adds the link.
     */
    private static void placeAttachment (final PostGroup group, ChildLink candidate) {
        if (!group.replaceEntry (candidate) ) {
            // Example: if scope S and S.nextVersion() are both taken, the link is added under the
            // version after those two. This loop is skipped when replaceEntry succeeds.
            for (; group.findNodeId (candidate.getScope()) != null;) {
                candidate = candidate.withScope (candidate.getScope().nextVersion() );
            }
            group.addEntry (candidate);
        }
    }


    @Override
    public final short getTypeId() {
        return 167;
    }

    public PostItemsTransaction() { }

    @Override
    public final int readFields (final ByteBuffer buffer) {
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId (buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            case 0x4A323C78:
                // Count-prefixed array of links, read in order.
                final int length_0 = Serializer.readCount (buffer); this.attachments = new ChildLink[length_0];
                for (int j = 0, u = length_0; j < u; ++j) {
                    final ChildLink value_1 = ChildLink.read(buffer);
                    
                    this.attachments[j] = value_1;
                }
                break;
            default:
                addExtraField(buffer, pk, cid, fmt_);
                break;
            }
            
            readExtraField(buffer, ok, pk, cid);
        }
        
        return fmt_ + 1;
    }


    @Override
    public final int writeFields (final ByteBuffer buffer) {
        final int fieldCount_ = super.writeFields(buffer);
        final int position = writeLengthPlaceholder (buffer);
        byte extraFields = 0;

        if (this.attachments != null) {
            extraFields++;
            final int position2 = writeHeaderPlaceholder (buffer, 0x4A323C78);
            Serializer.writeCount (this.attachments.length, buffer);
            
            for (final ChildLink value : this.attachments) {
                value.write(buffer);
            }
            
            patchLength(buffer, position2);
        }
        writeFieldGroup(buffer, extraFields, position, fieldCount_);
        return fieldCount_ + 1;
    }
}
