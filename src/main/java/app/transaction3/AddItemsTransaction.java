/*
 * Adds each element metadata item to the first locked folder under its name, then stamps the
 * folder's owner data with the server time. Names already bound to the expected key are re-added
 * and skipped, and any other clash throws. The inserter is registered as a stage after the base
 * stages and resolves the names here. readFields and writeFields carry only the items array.
 */
package app.transaction3;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.codec2.Serializer;
import app.conflict.NameExistsException;
import app.entity2.EncryptedFolder;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.queue.Transaction;
import app.transaction.LockSet;
import codec.ServerClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Adds items to a folder under the given names.
 */
public final class AddItemsTransaction extends Transaction
{
    /**
     * items, folders and expectedItems are read by the same index in applyTransition, so they must
     * have matching lengths.
     */
    private ElementMetadata[] items;
    private ChildInserter linkSet;
	/**
	 * Keys accepted when an entry with the same name already exists.
	 */
    private ElementKey[] expectedItems;
    private FileName[] folders;

    
    public AddItemsTransaction() { }


	@Override
    protected final void addStages (final ArrayList<TargetFinder> visitors) {
        super.addStages(visitors);
        visitors.add(this.linkSet);
    }


    @Override
    @SneakyThrows(ConnectionError.class)
    protected final void applyTransition(final LockSet locked) throws NameExistsException {
        final EncryptedFolder folder = (EncryptedFolder)locked.getEntries()[0];

        // The child table is created on demand; resolveName and add below need it loaded.
        if (folder.getChildTable() == null) {
            folder.initKeyCache (folder.getStorageStrict().getFilesKey());
        }

        // The folder's lock target joins the lock set before any child is added.
        locked.addElement (folder.getLockTarget());

        for (int i = 0, t = this.items.length; i < t; ++i) {
            final ElementMetadata item = this.items[i];
            // A clash with an unexpected key throws from inside the loop, after earlier items in
            // the batch were already added to the child table in this call.
            final ElementKey existingTarget = this.linkSet.resolveName (folder, this.folders[i]);
            if (existingTarget != null) {
                	// if the elements exits, check if the element is the same as expected
                	if (existingTarget.equals (this.expectedItems[i])) {
                		// if the element is the same, just add the element to co-locate the elements
                		folder.getChildTable().add (existingTarget);
                		continue;
                	} else {
                		// the elements are not the same, raise an exception
                		throw new NameExistsException(item.getSecondaryKey());
                	}
            }

            // The item receives its name through setPermissions before it is added to the child
            // table.
            item.setPermissions (this.folders[i]);
            
            folder.getChildTable().addChild (item);
            // Changes are recorded only for newly added items; re-added existing keys record none.
            recordChangesFor (folder, item, locked);
        }

        // Runs once after the loop, even when every item was skipped as already present.
        folder.setOwner (getLoginName(), this.rootId, ServerClock.currentTime());
    }


    @Override
    public final short getTypeId() {
        return 118;
    }

    @Override
    public final int readFields (final ByteBuffer buffer) {
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId (buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            case 0x06234FB9:
                // Count-prefixed array; each element is read with ElementMetadata.readFrom in
                // order.
                final int length_0 = Serializer.readCount (buffer); this.items = new ElementMetadata[length_0];
                for (int j = 0, u = length_0; j < u; ++j) {
                    final ElementMetadata value_1 = ElementMetadata.readFrom(buffer);
                    
                    this.items[j] = value_1;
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
        final int len = writeLengthPlaceholder (buffer);
        
        // The group holds 0 or 1 fields, depending on whether items is set.
        byte extraFields = 0;
        if (this.items != null) {
            extraFields++;
            final int position = writeHeaderPlaceholder (buffer, 0x06234FB9);
            Serializer.writeCount (this.items.length, buffer);
            
            for (final ElementMetadata value : this.items) { value.write(buffer); }
            
            patchLength(buffer, position);
        }
        
        writeFieldGroup(buffer, extraFields, len, fieldCount_);
        return fieldCount_ + 1;
    }
}
