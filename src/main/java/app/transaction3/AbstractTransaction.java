/*
 * Copies versioned entries, or creates new entries from the contents of existing ones, inside a
 * locked transaction. Subclasses fill the stage fields, and addStages registers them in a fixed
 * order after the superclass stages. copyNode and createNode each turn an entry's current and
 * pending refs into ContentRecords through attachSession, then delegate to copyEntries.
 * copyEntries queues any ChildLink that initialize returns in pendingEntries, and onCompleted
 * schedules those links for posting once the transaction finishes. pendingEntries and lockStep are
 * the only fields this class adds to the serialized form.
 */
package app.transaction3;

import app.entity2.ChildLink;
import app.entity2.EmptyNodeHolder;
import app.entity2.ContentRef;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import message2.ChangeSet;
import app.conflict.ItemConflictException;
import errors.ElementDeletedException;
import errors.ElementNeverExistedException;
import filefilter.BlobElement;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.policy.KeyedSelector;
import app.policy.ListSelector;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.state.SubsetFilter;
import app.upload3.ContentRecord;
import app.meta.api.MetaProvider;
import app.notify.NotificationListener;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Base class for transactions that copy or create versioned entries.
 */
public abstract class AbstractTransaction extends Transaction {

    protected FileName[] names;

    protected ListSelector[] steps;

    protected ElementKey[] nodeKeys;

    /**
     * Links returned by initialize while copying. Must be non-null before copyEntries runs,
     * because links are added to it. onCompleted and writeFields tolerate null.
     */
    protected ArrayList<ChildLink> pendingEntries;

    protected ChildInserter restoreStep;

    /**
     * Its keys are returned as the dependency keys, and it is also registered as a stage.
     */
    protected SearchQuery nodeList;

    protected KeyedSelector doneStep;

    protected Map<KeyPair, KeyPair> keyMap;

    /**
     * Supplies the revision for new entries and for storeVersion, and the ids passed to
     * removeVersions.
     */
    protected SubsetFilter writeStep;

    /**
     * Change set passed to storeVersion, initialize and removeVersions. It is returned as the
     * completion hook and persisted by writeFields.
     */
    protected ChangeSet lockStep;


    /**
     * Copies the keys of nodeList into a new array of matching size, so nodeList must be set
     * before this is called.
     */
    @Override
    public final ElementKey[] getDependencyKeys() {

        int size = this.nodeList.keys.size();
        return this.nodeList.keys.toArray(new ElementKey[size]);
    }



    /**
     * Registration order is: the superclass stages, each selector in this.steps, then nodeList,
     * writeStep, restoreStep and doneStep. The parameter shadows the field of the same name.
     * this.steps is iterated, so it must be non-null.
     */
    @Override
    public void addStages(final ArrayList<TargetFinder> steps) {

        super.addStages(steps);

        for (ListSelector step : this.steps) {
            steps.add(step);
        }

        steps.add(nodeList);
        steps.add(writeStep);
        steps.add(restoreStep);
        steps.add(doneStep);
    }



    @Override
    protected final ChangeSet getCompletionHook() {
        return this.lockStep;
    }



    /**
     * The copy runs from target back into source: target's contents and state are written into
     * source.
     */
    protected final void copyNode(final LockSet locks, final VersionedEntry source,
            final VersionedEntry target) {

        // A null record means target's current ref is null or the empty holder, so nothing is
        // stored, copied or removed.
        final ContentRecord currentV = attachSession(target.getCurrentRef());
        if (currentV != null) {
            // storeVersion before the copy and removeVersions after mergeFrom bracket the change
            // into one version of source.
            source.storeVersion(this.lockStep, this.writeStep.getRevision(), true, this.doneStep);
            copyEntries(locks, target, currentV, attachSession(target.getPendingRef()), source);
            source.mergeFrom(target);
            source.removeVersions(this.lockStep, this.writeStep.getIds(), this.doneStep, false);
        }
    }




    /**
     * Creates a new entry in the given folder that refers to the contents of the source entry.
     * Returns null if the source has no current contents.
     */
    protected final VersionedEntry createNode(final LockSet locks,
            final EncryptedFolder folder,
            final FileName newName,
            final VersionedEntry source) throws ItemConflictException {

        final ContentRecord currentV = attachSession(source.getCurrentRef());
        if (currentV == null) {
          return null;
        }

        // The new entry takes its primary flag from source and is tied to writeStep. It exists
        // before copyEntries fills in its state and contents.
        final VersionedEntry target = new VersionedEntry(folder, locks, newName, this.writeStep, source.isPrimary());

        this.copyEntries(locks, source, currentV, attachSession(source.getPendingRef()), target);

        return target;
    }



    /**
     * Fills target from source in this order: state, initialization with the given records,
     * creation time and label, attachment blobs, and finally chunks. The assert requires a
     * returned link to belong to this transaction's root key.
     */
    private void copyEntries(LockSet locks, VersionedEntry source, ContentRecord currentV,
            ContentRecord pendingO, VersionedEntry target) {

        // copyStateFrom runs before initialize, so initialize sees the copied state.
        target.copyStateFrom(source);
        final ChildLink tlink = target.initialize(this.lockStep, getLoginName(), this.rootId, this.doneStep, currentV, pendingO, source.getPayload());
        if (tlink != null) {
            assert (this.key.equals(target.getRootKey()));
            this.pendingEntries.add(tlink);
        }
        final MetaProvider mm = source.getMetaProvider();
        copyTimes(source, target);

        copyAttachments(source, locks, mm, target);

        // Chunks are copied last, together with source's timestamp.
        target.setChunks(source.copyChunks(), source.getTimestamp());
    }

    /**
     * Copies the creation time, into the stamp field, and the label. The modification timestamp is
     * set separately by setChunks in copyEntries.
     */
    protected static void copyTimes(final BaseEntry source, final BaseEntry target) {

        target.stamp = source.getCreatedTime();
        target.setLabel(source.getLabel());
    }





    /**
     * @return a session for the given reference, or null if there is none
     */
    private static ContentRecord attachSession(ContentRef currentRef1) {
        ContentRecord sessionRef = null;

        // Both null and the shared EMPTY holder count as no contents. EMPTY is compared by
        // identity.
        if ((currentRef1 != EmptyNodeHolder.EMPTY) && (currentRef1 != null)) {

            sessionRef = ContentRecord.createFor(currentRef1, false);

        }

        return sessionRef;
    }

    /**
     * Copies the attachment blobs of the source entry to the target entry.
     */
    @SneakyThrows(ElementException.class)
    protected static void copyAttachments(final BaseEntry s, LockSet locks, MetaProvider m, final BaseEntry t) {

        // The slot codes whose blobs are copied; codes that s does not have are skipped.
        // ElementExceptions other than the two caught below escape unchecked through
        // @SneakyThrows.
        byte[] authorList = new byte[] { 53, 54, 52, 51 };

        for (byte slot : authorList) {

            if (s.hasSlot(slot)) {
                // A blob that was deleted or never existed is skipped without error, so the
                // remaining slots are still copied.
                try {
                    // The blob is fetched under s's root key and the child key held in that slot.
                    // A new blob for t with the same data and slot is then added to the lock set
                    // and linked into t's slots.
                    final BlobElement ss = (BlobElement) m.getMeta(new KeyPair(s.getRootKey(), s.getSlots().getKey(slot)));
                    final BlobElement cc = new BlobElement(t, ss.getData(), slot);
                    locks.addElement(cc);
                    t.getSlots().addChild(cc.getOwner());
                } catch (ElementDeletedException x) {

                } catch (ElementNeverExistedException x) {

                }
            }
        }
    }



    /**
     * Runs the superclass handling first, then schedules one post of all queued links under this
     * transaction's root key. Nothing is scheduled when the list is null or empty.
     */
    @Override
    protected final synchronized void onCompleted(final MetaTransactionResponse response,
            final NotificationListener s) {

        super.onCompleted(response, s);

        if (this.pendingEntries != null && this.pendingEntries.size() > 0) {
            PostedLinkScheduler.schedulePost(this.session, this.key,
                    this.pendingEntries.toArray(new ChildLink[
                            this.pendingEntries.size()]));
        }
    }



    /**
     * Reads the superclass fields, then a one-byte count followed by that many tagged fields.
     * Known ids restore pendingEntries and lockStep, and any other id goes to addExtraField.
     * readExtraField is called after every field, with the position just past its header. The
     * result is the superclass header size plus one.
     */
    @Override
    public int readFields(ByteBuffer b) {

        int headerSize = super.readFields(b);
        
        byte fields = b.get();
        
        for (int i = 0; i < fields; i++) {
           
            int fieldType = Serializer.readFieldType(b);
            
            int fieldHeader = b.getInt();
            
            int markerPos = b.position();
            
            switch(fieldHeader) {
            
                // These ids must match the ones written in writeFields.
                case 2118718495:
                    
                    // The list is rebuilt with exactly the stored count of links, replacing any
                    // earlier list.
                    int size = Serializer.readCount(b);
                    this.pendingEntries = new ArrayList<ChildLink>(size);
                    
                    for (int j = 0; j < size; j++) {
                        
                        ChildLink cc = ChildLink.read(b);
                        this.pendingEntries.add(cc);
                    }
                    
                    break;
                    
                case 3496543:
                    
                    this.lockStep = (ChangeSet) BaseMessage.deserialize(b);
                    break;
                    
                default:
                    
                    this.addExtraField(b, fieldType, fieldHeader, headerSize);
                    break;
                
            }
            
            this.readExtraField(b, markerPos, fieldType, fieldHeader);
        }
        return headerSize + 1;
    }


    /**
     * Mirrors readFields. A placeholder is written for the group header, then each non-null field
     * behind a header placeholder whose length is patched once the field is written.
     * writeFieldGroup fills in the count last, which is zero when both fields are null.
     */
    @Override
    public int writeFields(ByteBuffer b) {
        
        int extraHeaderSize = super.writeFields(b);

        short numFields = 0;
        
        int headerOffset = this.writeLengthPlaceholder(b);

        if (this.pendingEntries != null) {
            
            numFields++;
            int sizeMarker = this.writeHeaderPlaceholder(b, 2118718495);

            int iterations = pendingEntries.size();
            Serializer.writeCount(iterations, b);

            for (ChildLink cc : this.pendingEntries) {

                cc.write(b);
                // Counting down to zero lets the assert confirm that the number of links written
                // matches the count written before them.
                iterations--;
            }
            assert iterations == 0;
            patchLength(b, sizeMarker);
        }

        if (this.lockStep != null) {
            
            numFields++;
            int sizeMarker = this.writeHeaderPlaceholder(b, 3496543);
            this.lockStep.toBytes(b);
            patchLength(b, sizeMarker);
        }

        writeFieldGroup(b, (byte) numFields, headerOffset, extraHeaderSize);
        
        return extraHeaderSize + 1;
    }
}
