/*
 * Adds element metadata items to a Favorites entry under lock, then publishes a FAVORITE event for
 * collected key pairs after unlocking. One or two Favorites are locked: the first supplies the
 * favorite counts, and the second, when present, receives the items. An item whose identity key
 * those counts contain has its key pair collected. Only the collected pairs are saved by
 * readFields and writeFields.
 */
package app.transaction3;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementEvent;
import app.access.ElementMetadata;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.Favorites;
import app.fault.FacadeBaseException;
import app.policy.ChildInserter;
import events2.EventSink;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import app.lock.rule.TargetFinder;
import codec.ServerClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Adds items to a {@link Favorites} entry and publishes a favorite event for each item whose key it already holds. */
public class FavoriteTransaction extends Transaction
{
    /**
     * Null until the first match in applyTransition or until readFields restores it; unlockAll
     * publishes nothing while it is null.
     */
    private ArrayList<KeyPair>    favorites;
    private ChildInserter itemSet;
    private ElementMetadata[]   items;


    @Override
    public final void addStages(final ArrayList<TargetFinder> visitors) {
        super.addStages(visitors);
        visitors.add(this.itemSet);
    }


    @Override
    public final String getName() {
        return Messages.translate("Transaction.135");
    }


    @Override
    @SneakyThrows(ConnectionError.class)
    protected final void applyTransition(final LockSet locked) throws FacadeBaseException {
        final Element[] locks = locked.getEntries();
        assert locks.length == 1 || locks.length == 2;
        // With two entries, items go to locks[1] and counts come from locks[0]; with one entry,
        // both roles fall on the same object.
        final Favorites storeKey = (Favorites) locks[0];
        final Favorites delta = locks.length == 2
        					? (Favorites)locks[1]
        					: storeKey;

        // The child table is created on demand before items are added.
        if (delta.getChildTable() == null) {
        	delta.initKeyCache (delta.getStorageStrict().getFilesKey());
        }
        for (final ElementMetadata item : this.items) {
            // Each item's permissions are replaced by the inserter's skipPath result for the
            // receiving entry.
            item.setPermissions (this.itemSet.skipPath (delta, item.getPermissions()) );

            // Every item is added, whether or not it ends up collected below.
            delta.getChildTable().addChild(item);

            // Only items whose key the first entry's favorite counter already lists are collected;
            // favorites is created on the first match.
            if (storeKey.getFavoriteCounts().contains (item.getIdentityKey())) {
                if (this.favorites == null) {
                    this.favorites = new ArrayList<KeyPair>();
                }
                this.favorites.add (item.getKeyPair());
            }
        }
        // The receiving entry is stamped with the server time, even for an empty items array.
        delta.setOwner (getLoginName(), rootId, ServerClock.currentTime());
    }


    @Override
    protected final void unlockAll(final Element[] released, final Element[] currentEntities, final EventSink sink) {
    	// Base unlocking runs first, so events are published only after the elements are released.
    	super.unlockAll(released, currentEntities, sink);
        if (this.favorites != null) {
            for (final KeyPair addendum : this.favorites) {
                sink.publishById(addendum, ElementEvent.FAVORITE);
            }
        }
    }


    public FavoriteTransaction () { }
    
    @Override
    public final short getTypeId() {
        return 135;
    }


    @Override
    public final int readFields (final ByteBuffer buffer) {
        final int fmt_ = super.readFields(buffer);
        final int fieldCount = buffer.get();
        for (int i = 0, t = fieldCount; i < t; ++i) {
            final int pk = Serializer.readFieldId(buffer);
            final int cid = buffer.getInt();
            final int ok = buffer.position();
        
            switch (cid) {
            case 0xC0CACB70:
                // Count-prefixed list, pre-sized to the count read.
                final int length_0 = Serializer.readCount(buffer); this.favorites = new ArrayList<KeyPair>(length_0);
                for (int j = 0, u = length_0; j < u; ++j) {
                    final KeyPair extra = KeyPair.read(buffer);
                    
                    this.favorites.add (extra);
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
        
        final int position = writeLengthPlaceholder(buffer);
        
        byte extraFields = 0;
        if (this.favorites != null) {
            final int position2 = writeHeaderPlaceholder(buffer, 0xC0CACB70);
            // part counts down once per pair written, and the assert checks that the written count
            // matched the loop. An empty non-null list is still written, with count 0.
            int part = this.favorites.size();
            
            Serializer.writeCount (part, buffer);
            
            for (final KeyPair component : this.favorites) {
                component.write(buffer);
                part--;
            }
            assert part == 0;
            patchLength(buffer, position2);
            extraFields = 1;
        }
        writeFieldGroup(buffer, extraFields, position, fieldCount_);
        return fieldCount_ + 1;
    }
}
