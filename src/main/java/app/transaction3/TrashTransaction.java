/*
 * Moves child entries of one folder into its recycle bin, or takes them back out. createTrash
 * first migrates the recycle bin of a SecureElement folder, and createRestore picks a free name
 * for each entry. The constructor locks the folder and builds the stages: an owner selector that
 * resolves the bin, a revision filter, and one TrashItemHandler per entry. Restores also get a
 * ChildInserter, and an extra OnceSource stage is added when sameParent is false. applyTransition
 * attaches or detaches each entry whose state differs, and aborts silently when none does.
 * resultStep is the only field of its own that is serialized.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity.UserSession;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.RecycleBin;
import app.entity2.SecureElement;
import errors.ConnectionError;
import errors.ElementException;
import errors.NamedKeyExceptionB;
import errors.NoMatchFoundException;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;
import app.lock.rule.TargetFinder;
import app.policy.ChildInserter;
import app.policy.HighPrioritySelector;
import app.policy.OnceSource;
import app.policy.OwnerSelector;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.state.SubsetFilter;
import store.cache.ElementCache;
import app.transaction.LockSet;
import tree.KeyFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Moves entries into the recycle bin or restores them from it.
 */
public class TrashTransaction extends Transaction {

    /**
     * Returned by readFirst when set, filled by TrashItemHandler merges when sameParent is false,
     * and the only field serialized.
     */
    ListRecord resultStep;


    KeyPair folderKey;

    private ElementKey[] nodes;

    /**
     * Names chosen by createRestore, index-aligned with nodes; null when trashing.
     */
    private FileName[] originalKeys;

    /**
     * true to trash, false to restore
     */
    boolean trashing;


    private SubsetFilter lockStep;

    protected OwnerSelector runStep;

    protected ArrayList<TrashItemHandler> itemSteps;

    /**
     * False when the folder is an EncryptedFolder that is not accessible through its meta
     * provider. In that case results are merged and filter is added as a stage.
     */
    boolean sameParent;

    private TargetFinder filter;

    /**
     * Set only for restores.
     */
    private ChildInserter parentStep;




    /**
     * Errors reading the recycle bin are ignored, and an interrupt is re-flagged on the thread, so
     * trashing proceeds with the bin as it is.
     */
    public static TrashTransaction createTrash(final FileNode f, long v, ElementKey... list) throws ElementException {

        if (f instanceof SecureElement) {
            try {
                ElementKey rec = f.getSlots().getChild((byte) 27);
                if (rec != null) {
                    RecycleBin elemRecycle = (RecycleBin) f.getMetaProvider().requestMetaSync(f,
                            new KeyPair(f.getRootKey(), rec), false);
                    MigrateNamedChildren.migrate(elemRecycle);
                }
            } catch (ElementException c) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new TrashTransaction(f, true, v, list, null);
    }



    public static TrashTransaction createRestore(final FileNode f, ElementKey... elementKeys) throws ElementException, InterruptedException {

        // Each name is advanced with nextVersion until it is unused. For example, if the folder
        // already holds the name and an earlier entry in this call took the next version, the name
        // advances twice.
        FileName[] renames = new FileName[elementKeys.length];
        ElementCache s = ((UserSession) f.getSession()).getElementCache();
        FileNode parentFolder = MigrateNamedChildren.migrate((FileNode) s.getOrFetch(f.getKeyPair()));

        for (int i = 0; i < elementKeys.length; i++) {
            BaseEntry entry = (BaseEntry) s.getOrFetch(new KeyPair(f.getRootKey(), elementKeys[i]));
            final FileName name = entry.getFileName();
            FileName mutatingName = name;
            
            // advance the name until neither an earlier restored entry nor a child of the folder uses it
            boolean found = false;
            while (!found) {

                boolean hit = false;
                try {
                    for (int j = 0; !hit && j < i; j++) {
                        if (renames[j].equals(mutatingName)) {
                            hit = true;
                        }
                    }
                    if (!hit && parentFolder.findChild(new KeyFilter(mutatingName)) == null) {
                        found = true; 
                    } else {
                        FileName nextNev = mutatingName.nextVersion();
                        mutatingName = nextNev;
                    }
                } catch (NoMatchFoundException w) {
                    found = true;
                }
            }
            renames[i] = mutatingName;
        }

        return new TrashTransaction(parentFolder, false, 0L, elementKeys, renames);
    }



    private TrashTransaction(final FileNode deletedFolder, final boolean trash, final long v, final ElementKey[] e, final FileName[] originalKeys) {

        // A business-group folder is locked by its journal record's key, any other folder by its owner key.
        super(deletedFolder.getSession(), deletedFolder.getRootKey(), 
                (deletedFolder.isBusinessGroup() ? new ElementKey[] { deletedFolder.getPendingNode() }
                            : new ElementKey[] {deletedFolder.getOwner(), }));

        // At least one entry is required, and restores need the chosen names.
        assert e.length > 0;
        assert trash || originalKeys != null;
        this.folderKey = deletedFolder.getKeyPair();
        this.nodes = e;
        this.originalKeys = originalKeys;
        this.trashing = trash;

        // The revision filter carries v, which is 0 for restores.
        this.lockStep = new SubsetFilter(deletedFolder.getOwner(), v);
        this.runStep = new OwnerSelector();

        this.itemSteps = new ArrayList<TrashItemHandler>();
        for (ElementKey next : e) {
            TrashItemHandler ish = new TrashItemHandler(this, next, trash);
            this.itemSteps.add(ish);
        }

        if (!(deletedFolder instanceof EncryptedFolder) ||
                ((EncryptedFolder)deletedFolder).isAccessible(deletedFolder.getMetaProvider())) {

            this.sameParent = true;

        } else {
            this.sameParent = false;
            this.filter = new OnceSource(deletedFolder.getOwner());
        }

        // Restores need a ChildInserter; when sameParent is false it is also given the first entry
        // key.
        if (!trash) {
            if (!this.sameParent) {
                this.parentStep = ChildInserter.createInserter(originalKeys, deletedFolder, e[0]);
            } else {
                this.parentStep = ChildInserter.createInserter(originalKeys, deletedFolder);
            }
        }
    }



    protected final boolean isRetryable() {

        return false;
    }



    /**
     * A merged resultStep, if present, takes precedence over the superclass record.
     */
    protected final Record readFirst(Element[] recycleBin) throws ConnectionError {

        if (this.resultStep != null) {
            return this.resultStep;
        }
        return super.readFirst(recycleBin);
    }



    /**
     * Order: superclass stages, owner selector, revision filter, one handler per entry, the
     * inserter for restores, and the extra filter when sameParent is false.
     */
    public final void addStages(final ArrayList<TargetFinder> steps) {

        super.addStages(steps);

        steps.add(this.runStep);
        steps.add(this.lockStep);
        steps.addAll(this.itemSteps);

        if (this.parentStep != null) {
            steps.add(this.parentStep);
        }
        if (!this.sameParent) {
            steps.add(this.filter);
        }
    }



    protected final void applyTransition(LockSet locks) throws ElementException, FacadeBaseException {

        ElementKey rootDirKey = this.key;

        FileNode kunde = (FileNode) locks.getMeta(this.folderKey);

        if (!this.trashing && kunde.isTrashed()) {
            throw new FacadeBaseException("restore should always start at root of deletions");
        }

        // The bin is resolved through runStep, and the folder's meta provider is locked before any
        // entry is read.
        RecycleBin bin = this.runStep.resolveOwner(rootDirKey, locks);
        locks.addAll(kunde.getMetaProvider());
        boolean needsUpdate = false;
        for (int i = 0; i < this.nodes.length; i++) {

            ElementKey nexttonew = this.nodes[i];

            BaseEntry create = (BaseEntry) locks.getMeta(new KeyPair(key, nexttonew));
            // Every entry must be a direct child of the folder; a single stray entry aborts the
            // whole transition with FacadeBaseException.
            if (!create.getParentKey().equals(kunde.getOwner())) {
                throw new FacadeBaseException(create.toString() + " is not a child of "  + kunde.toString());
            } else if (this.trashing != create.isTrashed()) {
                if (this.trashing) {
                    create.attach(kunde, kunde.openJournal(locks), 
                            this.lockStep.getRevision(), locks);
                    bin.addChild(create, kunde, locks);
                    needsUpdate = true;
                } else {
                    try {
                        // detach gets parentStep, the folder journal and the name that
                        // createRestore chose for this index. A NamedKeyExceptionB is swallowed,
                        // and the entry is still removed from the bin.
                        create.detach(this.parentStep, kunde.openJournal(locks), kunde, originalKeys[i]);
                    } catch (NamedKeyExceptionB e1) {
                    }
                    bin.removeChild(create, locks, false);
                    needsUpdate = true;
                }
            }
        }

        if (!needsUpdate) {
            // nothing changed: none of the items may need an update
            for (TrashItemHandler next : this.itemSteps) {
                assert !next.needsUpdate();
            }
            throw new SilentAbortException();
        }

        // The handlers apply their changes under the root key only after every entry has been
        // moved.
        for (HighPrioritySelector next : this.itemSteps) {
            next.applyTo(rootDirKey, locks);
        }
    }



    public final String getName() {

        return this.trashing ? 
                Messages.translate("Transaction.trash")
                : Messages.translate("Transaction.untrash");
    }


    public final short getTypeId() {

        return 217;
    }


    public TrashTransaction() {

    }



    /**
     * Only resultStep is read by its id; any other id goes to addExtraField.
     */
    public final int readFields(ByteBuffer b) {

        int headerSize = super.readFields(b);

        byte fields = b.get();

        for (int i = 0; i < fields; i++) {

            int fieldType = Serializer.readFieldType(b);

            int fieldHeader = b.getInt();

            int markerPos = b.position();

            switch (fieldHeader) {

                case -1046289856:

                    this.resultStep = (ListRecord) BaseMessage.deserialize(b);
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
     * resultStep is written only when set, so the group has zero or one field.
     */
    public final int writeFields(ByteBuffer b) {

        int extraHeaderSize = super.writeFields(b);

        short numFields = 0;

        int headerOffset = this.writeLengthPlaceholder(b);

        if (this.resultStep != null) {

            numFields++;
            int sizeMarker = this.writeHeaderPlaceholder(b, -1046289856);
            this.resultStep.toBytes(b);
            patchLength(b, sizeMarker);
        }

        writeFieldGroup(b, (byte) numFields, headerOffset, extraHeaderSize);

        return extraHeaderSize + 1;
    }

}
