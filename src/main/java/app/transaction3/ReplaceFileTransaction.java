/*
 * Replaces the contents of an existing file entry in a folder with a freshly prepared upload.
 * create migrates the folder and checks the file size. It then builds an AddFileTransaction and
 * passes its result, thumbnail, preview chunks, preview bytes and metadata to the private
 * constructor. applyTransition checks that the locked entry still matches the one the caller read,
 * then stores a version. When the contents differ it swaps in new content blobs, then initializes
 * the entry and removes old versions through the shared lockStep and completion stages.
 * onCompleted schedules the returned link for posting and may queue a session snapshot report.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import message2.ChangeSet;
import app.entity2.ChildLink;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;
import errors.ElementDeletedException;
import errors.ElementException;
import app.events.TaskObserver;
import app.conflict.ItemBusyException;
import app.domain.DomainApplication;
import filefilter.BlobElement;
import files.FileEntry;
import app.cache4.DiskCache;
import app.lock.rule.TargetFinder;
import app.upload3.AddFileTransaction;
import app.upload3.ContentRecord;
import app.upload3.FileSizeExceededException;
import media.extras.Extras;
import app.notify.NotificationListener;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.reports.ReportBatcher;
import app.message.SessionSnapshot;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import session.SessionView;
import app.state.SubsetFilter;
import app.policy.KeyedSelector;
import app.transaction.LockSet;
import protocol.QuotaExceededException;
import app.runtime.RuntimeContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ReplaceFileTransaction extends Transaction {

    private ElementKey sourceNode;

    private ChildLink replacedEntry;

    /**
     * Generation of the entry taken after initialize. writeFields always writes it.
     */
    private int sequence;

    /**
     * Keys of the content slots cleared in applyTransition. It stays null when the contents were
     * not replaced, and is returned as the dependency keys.
     */
    private List<ElementKey> children;

    private boolean fileChanged;

    /**
     * Revision passed to the folder's setOwner. When null, the clock's revision is used instead.
     */
    private Long expectedVersion;

    private ChangeSet lockStep;

    private SubsetFilter clock;

    /**
     * Compared with the entry's current ref to decide whether the contents changed, and passed to
     * initialize.
     */
    private ContentRecord oldTarget;

    /**
     * Parallel to checksums: blob i is built from contents[i] and checksums[i], and the
     * constructor asserts that both have equal length.
     */
    private byte[][] contents;

    private byte[] checksums;

    private ContentRecord newTarget;

    private Extras extraData;

    /**
     * Starts true when preview chunks were given. applyTransition clears it when the current ref
     * still equals oldTarget.
     */
    boolean hasContents;

    private VersionedEntry request;

    private boolean started;

    private KeyedSelector completion;

    private boolean cleanup;



    public static Transaction create(SessionView session, EncryptedFolder folder, Long expectedVersion, 
            VersionedEntry entry, FileEntry file, TaskObserver listener)
            throws QuotaExceededException, FileSizeExceededException, ElementDeletedException, IOException,
            InterruptedException {

        // The folder is migrated and the size is checked before anything is built, so an oversized
        // file fails with FileSizeExceededException before any upload work.
        folder = (EncryptedFolder) MigrateNamedChildren.migrate(folder);
        FileSizeExceededException.checkMaxSize(file.getName(), file.getLength());

        DiskCache cache2 = DomainApplication.getCache().getStore();

        // The replacement keeps the entry's existing file name.
        AddFileTransaction aft = new AddFileTransaction(cache2, listener, entry.getFileName().getValue(), folder.getKeyPair(), file, session.getSettings(), false);

        return new ReplaceFileTransaction(session, folder, expectedVersion, entry, false,
                aft.getResult(), aft.getThumbnail(), aft.getPreviewChunks(), aft.getPreviewBytes(),
                aft.getMetadata());
    }



    private ReplaceFileTransaction(final SessionView session, final EncryptedFolder folder, final Long expectedVersion,
            final VersionedEntry entry, boolean aIsPrimaryUpload, final ContentRecord oldRef,
            final ContentRecord newRef, final byte[][] pdfPreviewChunks, final byte[] chunkHashesA,
            final Extras originalCreatedA) throws QuotaExceededException {

        super(folder, entry);

        // When preview chunks are given, there must be a hash array with one value per chunk.
        assert pdfPreviewChunks == null || chunkHashesA != null && pdfPreviewChunks.length == chunkHashesA.length;
        assert (entry.getElementKey().getTypeCode() == 18);

        this.expectedVersion = expectedVersion;
        this.lockStep = new ChangeSet(session, RuntimeContext.currentApp().getClientId());
        this.clock = new SubsetFilter(folder.getOwner());

        this.oldTarget = oldRef;
        this.contents = pdfPreviewChunks;
        this.checksums = chunkHashesA;

        this.newTarget = newRef;

        this.extraData = originalCreatedA;

        this.hasContents = (pdfPreviewChunks != null);
        this.request = entry;

        // The caller read the entry, so applyTransition checks that its generation is still the same.
        this.started = true;
        this.completion = new KeyedSelector(this.rootId);

        this.cleanup = false;
    }


    /**
     * The clock and completion stages follow the superclass stages.
     */
    public final void addStages(ArrayList<TargetFinder> s) {

        super.addStages(s);

        s.add(this.clock);
        s.add(this.completion);
    }



    /**
     * Returns null until applyTransition has replaced the contents; after that it returns the old
     * content slot keys.
     */
    public final ElementKey[] getDependencyKeys() {

        return (this.children == null) ? null : this.children.toArray(new ElementKey[this.children.size()]);
    }



    protected final void applyTransition(final LockSet locks) throws ItemBusyException {

        // Locked entries: index 0 is the folder and index 1 is the entry being replaced.
        VersionedEntry replaceMe = (VersionedEntry) locks.getEntries()[1];

        // By precedence, the generation check applies only when started is set, but a changed name
        // or a trashed entry always fails. For example, started true with generations 4 and 5
        // gives ItemBusyException; started false, same name and not trashed proceeds.
        if ( this.started && replaceMe.getGeneration() != this.request.getGeneration() 
                         || !replaceMe.getFileName().equals( this.request.getFileName() ) || replaceMe.isTrashed() ) {
            
            throw new ItemBusyException(replaceMe);
        }

        // The owner key is kept for onCompleted and for serialization.
        this.sourceNode = replaceMe.getOwner();

        EncryptedFolder folder = (EncryptedFolder) locks.getEntries()[0];

        folder.setOwner(getLoginName(), this.rootId, (this.expectedVersion != null ? this.expectedVersion : this.clock.getRevision()));


        if (  this.oldTarget.equals(replaceMe.getCurrentRef())  ) {
            // same contents as before: the content slots are left as they are
            this.hasContents = false;
        }


        // storeVersion receives hasContents as just decided, before any slot is touched.
        replaceMe.storeVersion(this.lockStep, this.clock.getRevision(), this.hasContents, this.completion);


        if (this.hasContents) {

            // The old slot keys are saved before clearing and become the dependency keys.
            this.children = replaceMe.getSlots().getKeys(CodeSets.CONTENT_SLOTS);

            for (byte b : CodeSets.CONTENT_SLOT_CODES) {
                
                replaceMe.getSlots().clear(b);
            }

            // One blob is created per hash; each is linked into the entry's slots and added to the
            // lock set.
            for (int i = 0; i < this.checksums.length; i++) {
                BlobElement refPrev = new BlobElement(replaceMe, this.contents[i], this.checksums[i]);
                replaceMe.getSlots().addChild(refPrev.getOwner());
                locks.addElement(refPrev);
            }
        }


        // The returned link may be null; if it is set, onCompleted schedules it for posting.
        this.replacedEntry = replaceMe.initialize(this.lockStep, getLoginName(), this.rootId, this.completion,
                this.oldTarget, this.newTarget, this.extraData);

        assert this.key.equals(replaceMe.getRootKey());

        // Read after initialize, then persisted by writeFields.
        this.sequence = replaceMe.getGeneration();



        // Removable content is locked together with its meta provider, and its changes recorded.
        if (replaceMe.canBeRemoved()) {

            locks.addAll(replaceMe.getMetaProvider());
            recordChanges(replaceMe, locks);
        }

        replaceMe.removeVersions(this.lockStep, this.clock.getIds(), this.completion, this.cleanup);

        // The blocks still in use are kept from deletion, after finishVersion has run.
        this.lockStep.removeMatchingRequests(replaceMe.getBlocks());
    }



    protected final ChangeSet getCompletionHook() {

        return this.lockStep;
    }



    /**
     * request is not restored by readFields, so a deserialized transaction falls back to the
     * generic message.
     */
    public final String getName() {

        if (this.request != null && this.request.getFileName() != null) {

            return Messages.translate("ReplaceFileTransaction.replaceNameFile", this.request.getFileName().getValue());

        } else {

            return Messages.translate("ReplaceFileTransaction.replaceFile");
        }
    }



    public final void onCompleted(final MetaTransactionResponse response, final NotificationListener context) {

        super.onCompleted(response, context);

        // An ElementException from the model store lookup ends reporting silently; the link has
        // already been scheduled by then.
        try {

            // The replaced entry's key under the root key, used to look it up in the model store.
            KeyPair leader = new KeyPair(this.key, this.sourceNode);

            if (this.replacedEntry != null) {
                PostedLinkScheduler.schedulePost(this.session, this.key, this.replacedEntry);
           }

            if (response.header != null && response.header.getMetadata() != null) {

                final VersionedEntry replaced = (VersionedEntry) this.session.getModelStore().get(
                        leader);

                // fileChanged is true when the response metadata lists any uploads.
                this.fileChanged = !response.header.getMetadata().getUploads().isEmpty();

                SessionSnapshot rp = new SessionSnapshot(replaced.getRootKey().toSortKey(), replaced.getType3(), replaced.getTimestamp(), this.fileChanged);
                ReportBatcher.scheduleFlush(rp);
            }

        } catch (ElementException ignored) {
        }
    }



    public final short getTypeId() {

        return 144;
    }



    public ReplaceFileTransaction() {

    }



    /**
     * Restores sequence, sourceNode, lockStep and replacedEntry by their ids, and passes any other
     * id to addExtraField. Fields missing from the stream keep their defaults.
     */
    public final int readFields(ByteBuffer b) {

        int headerSize = super.readFields(b);

        byte fields = b.get();

        for (int i = 0; i < fields; i++) {

            int fieldType = Serializer.readFieldType(b);

            int fieldHeader = b.getInt();

            int markerPos = b.position();

            switch (fieldHeader) {

                // Field ids here must match the ones written in writeFields.
                case -133575103:

                    this.sequence = Serializer.readInt(b);
                    break;

                case 106079:

                    this.sourceNode = ElementKey.read(b);
                    break;

                case 3496543:

                    this.lockStep = (ChangeSet) BaseMessage.deserialize(b);
                    break;

                case 2008008404:

                    this.replacedEntry = ChildLink.read(b);
                    break;

                default:

                    this.addExtraField(b, fieldType, fieldHeader, headerSize);
                    break;
            }

            this.readExtraField(b, markerPos, fieldType, fieldHeader);
        }
        return headerSize + 1;
    }



    public final int writeFields(ByteBuffer b) {

        int extraHeaderSize = super.writeFields(b);

        // sequence is always written, so the count starts at 1. The other three fields are added
        // only when non-null, giving a count of 4 when all are set.
        short numFields = 1;

        int headerOffset = this.writeLengthPlaceholder(b);

        int sizeMarker = this.writeHeaderPlaceholder(b, -133575103);
        Serializer.writeInt(this.sequence, b);
        patchLength(b, sizeMarker);

        if (this.sourceNode != null) {

            numFields++;
            sizeMarker = this.writeHeaderPlaceholder(b, 106079);
            this.sourceNode.write(b);
            patchLength(b, sizeMarker);
        }

        if (this.replacedEntry != null) {

            numFields++;
            sizeMarker = this.writeHeaderPlaceholder(b, 2008008404);
            this.replacedEntry.write(b);
            patchLength(b, sizeMarker);
        }

        if (this.lockStep != null) {

            numFields++;
            sizeMarker = this.writeHeaderPlaceholder(b, 3496543);
            this.lockStep.toBytes(b);
            patchLength(b, sizeMarker);
        }

        writeFieldGroup(b, (byte) numFields, headerOffset, extraHeaderSize);

        return extraHeaderSize + 1;
    }
}
