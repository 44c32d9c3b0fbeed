/*
 * Adds items to the first locked folder as child links, then sends the new links through a message
 * visitor. applyTransition resolves each name, skips names already bound to the expected key and
 * creates a link and link id for each new item. It aborts silently when nothing was added and
 * trims the arrays when only some items were added. dispatch reads the folder and target from the
 * stored transaction and calls visitStreamRequest with the links, ids, changes, record and group
 * root node. A TransactionCallbackAdapter relays the outcome. The transaction is not retryable,
 * needs only ADD_LINKS and saves links, linkIds and items.
 */
package app.transaction3;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.Privilege;
import app.activity.Record;
import app.codec2.Serializer;
import app.conflict.NameExistsException;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import app.fault.SilentAbortException;
import app.group.GroupElement;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import codec.ServerClock;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;
import sys.ArrayUtils;
import tree.ChildLink;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Adds items to a folder as links and sends the new links through the message visitor.
 */
public class AddLinksTransaction extends Transaction
{
    private ElementMetadata[] items;
    /**
     * links[k] and linkIds[k] belong to the same added item; both are filled at index
     * successCount.
     */
    private ChildLink[] links;
    private int[] linkIds;
    private ChildInserter linkSet;


    /** Keys accepted when an entry with the same name already exists. */
    private ElementKey[] expectedItems;
    private FileName[] folders;


    @Override
    public final void addStages(final ArrayList<TargetFinder> visitors) {
        super.addStages(visitors);
        visitors.add (this.linkSet);
    }


    /**
     * Returning false marks this transaction as not retryable to the base Transaction.
     */
    @Override
    protected final boolean isRetryable() {
        return false;
    }


    /**
     * Always asks for ADD_LINKS, whatever elements are locked.
     */
    @Override
    protected final Privilege[] toLevels(final Element[] locked) {
        return new Privilege[] { Privilege.ADD_LINKS };
    }


    @Override
    public final String getName() {
        return Messages.translate("Transaction.127");
    }


    @Override
    @SneakyThrows(ConnectionError.class)
    protected final void applyTransition(final LockSet locked) throws
                                                               SilentAbortException, NameExistsException
    {
        final EncryptedFolder aggregateTarget = (EncryptedFolder) locked.getEntries()[0];
        // The child table is created on demand; resolveName and add below need it loaded.
        if (aggregateTarget.getChildTable() == null) {
            aggregateTarget.initKeyCache (aggregateTarget.getStorageStrict().getFilesKey());
        }
        // Sized for the whole batch, then trimmed below once the number of added items is known.
        this.links   = new ChildLink[ this.items.length ];
        this.linkIds = new int      [ this.items.length ];
        int successCount = 0;

        // The lock target is added before the loop, so it is locked even when every item turns out
        // to be present already.
        locked.addElement (aggregateTarget.getLockTarget());
        for (int i = 0, t = this.items.length; i < t; ++i) {
        	// The existing comments below describe the three outcomes. A clash with an unexpected
        	// key throws out of the whole transition.
        	final ElementKey existingTarget = this.linkSet.resolveName (aggregateTarget, this.folders[i]);
        	// this check avoid to add a duplicate elements
        	if (existingTarget != null) {
        		// if the elements exits, check if the element is the same as expected
        		if (existingTarget.equals (this.expectedItems[i])) {
        			// if the element is the same, just add the element to co-locate the elements
        			aggregateTarget.getChildTable().add (existingTarget);
        			continue;
        		} else {
        			// the elements are not the same, raise an exception
        			throw new NameExistsException(this.items[i].getSecondaryKey());
            	}
        	}
            // The item receives its name through setPermissions before its link is created.
            this.items[i].setPermissions (this.folders[i]);
            this.links  [successCount] = aggregateTarget.createChildLink (this.items[i]);
            // addChildLink returns the id stored beside the link; dispatch sends both arrays.
            this.linkIds[successCount] = aggregateTarget.addChildLink (this.links[successCount]);
            recordChangesFor(aggregateTarget, this.items[i], locked);
            successCount++;
        }

        // Example: four items with one name bound to its expected key give successCount 3, so the
        // arrays shrink to length 3. Zero added links throw SilentAbortException instead.
        if (successCount == 0) {
            throw new SilentAbortException();
        } else if (successCount < this.items.length) {
            this.links   = ArrayUtils.copyInto (  this.links, new ChildLink  [ successCount ] );
            this.linkIds = ArrayUtils.copyIntsInto (this.linkIds, new int        [ successCount ] );
            this.items   = ArrayUtils.copyInto (  this.items, new ElementMetadata [ successCount ] );
        }
        
        // Stamped only when at least one link was added, since the abort above returns first.
        aggregateTarget.setOwner (getLoginName(), rootId, ServerClock.currentTime());
    }


    @Override
    public final void dispatch(final MessageVisitor visitor, final Record record, final StatusNoticeHandler onCompletion) {
        // An ElementException from any lookup goes to onCompletion.onProtocolError, and the
        // visitor is not called.
        try {
            // The stored transaction supplies element 0, the folder, and target 0 for the request.
            final app.transaction.Transaction t = this.store;
            final EncryptedFolder aggregate = (EncryptedFolder) t.getElements()[0];
            // The folder's session element is cast to GroupElement, and its root node is sent with
            // the request.
            GroupElement group = (GroupElement) aggregate.getSessionElement();

            visitor.visitStreamRequest(
                            new TransactionCallbackAdapter (this, onCompletion),
                            aggregate.getElementKey(),
                    t.getTargets()[0] ,
                    this.links,
                    this.linkIds,
                    getChanges(),
                    record,
                    group.getRootNode(), record.owner);
        }
        catch (ElementException ex) { onCompletion.onProtocolError (ex); }
    }


    public AddLinksTransaction () { }
    
    @Override
    public final short getTypeId() {
        return 127;
    }

    
    @Override
    public final int readFields (final ByteBuffer buffer) {
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId   (buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            case   0xD4E1A055:
                // links, linkIds and items are each count-prefixed arrays. The switch dispatches
                // by tag, so the order in which writeFields emits them does not matter.
                final int length_0 = Serializer.readCount (buffer); this.links = new ChildLink[length_0];
                for (int j = 0, u = length_0; j < u; ++j) {
                    final ChildLink linkFromByteBuffer = ChildLink.read (buffer);
                    
                    this.links[j] = linkFromByteBuffer;
                }
                break;
            case   0x0001B254:
                final int length_1 = Serializer.readCount (buffer); this.linkIds = new int[length_1];
                for (int j = 0, u = length_1; j < u; ++j) {
                    final int track_2 = Serializer.readInt (buffer);
                    
                    this.linkIds[j] = track_2;
                }
                break;
            case   0x06234FB9:
                final int length_3 = Serializer.readCount (buffer); this.items = new ElementMetadata[length_3];
                for (int j = 0, u = length_3; j < u; ++j) {
                    final ElementMetadata value_4 = ElementMetadata.readFrom(buffer);
                    
                    this.items[j] = value_4;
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
        // Only non-null arrays are written. extraFields counts them, from 0 to 3.
        final int position = writeLengthPlaceholder(buffer);
        byte extraFields = 0;

        if (this.links != null) {
            extraFields++;
            final int position2 = writeHeaderPlaceholder(buffer, 0xD4E1A055);
            
            Serializer.writeCount (this.links.length, buffer);
            
            for (final ChildLink value : this.links) {
                value.write(buffer);
            }
            
            patchLength(buffer, position2);
        }
        
        if (this.items  != null) {
            extraFields++;
            final int position2 = writeHeaderPlaceholder(buffer, 0x06234FB9);
            Serializer.writeCount (this.items.length, buffer);
            
            for (final ElementMetadata value : this.items) {
                value.write(buffer);
            }
            
            patchLength(buffer, position2);
        }
        
        if (this.linkIds != null) {
            extraFields++;
            final int position2 = writeHeaderPlaceholder(buffer, 0x0001B254);
            Serializer.writeCount (this.linkIds.length, buffer);
            
            for (final int value : this.linkIds) {
                Serializer.writeInt(value, buffer);
            }
            
            patchLength(buffer, position2);
        }
        writeFieldGroup(buffer, extraFields, position, fieldCount_);
        return fieldCount_ + 1;
    }
}
