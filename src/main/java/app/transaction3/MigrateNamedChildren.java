/*
 * Moves a folder's children out of its link store into a new JournaledChildren, where they are
 * keyed by name hash. migrate is the entry point, and ChildNameCollector runs as a stage that
 * fills names before applyTransition reads them. applyTransition creates the journal, inserts each
 * child and then removes the same keys from the link store. Any pending node it takes becomes the
 * dependency key.
 */
package app.transaction3;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.RecycleBin;
import errors.ElementDeletedException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionC;
import app.event.Stage;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.journal.JournaledChildren;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.InvalidFileNameException;
import tree.ByteTree;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MigrateNamedChildren extends Transaction {
	private static final Logger log = LoggerFactory.getLogger(MigrateNamedChildren.class);
	protected ElementKey[] keys;
	private ChildNameCollector collector;

	/**
	 * Only nodes where shouldCache() is true are migrated. An AbortException is dropped without
	 * logging; it is raised when the folder is a business group. Other facade failures are logged.
	 * Either way the caller gets the node's current version from its cache.
	 */
	public static FileNode migrate(FileNode node) throws ElementDeletedException {
		if (node.shouldCache()) {
			try {
				new MigrateNamedChildren(node).handleStage(Stage.COMMIT);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			} catch (AbortException e) {
			} catch (FacadeBaseException e) {
				log.info("Could not migrate "+node.getName().getName()+" into NamedChildrenArray format.", e);
			}
		}
		// The lookup runs whether the migration was skipped, failed or succeeded.
		return (FileNode) node.getMetaProvider().lookup(node.hasKeyId());
	}

	private MigrateNamedChildren(FileNode node) {
		super(node);
		// The collector is keyed by the folder's owner, so it reacts only to that entry.
		collector = new ChildNameCollector(this, node.getOwner());
	}


	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(collector);
	}

	@Override
	protected final void applyTransition(LockSet lockSet)throws NamedKeyExceptionA,NamedKeyExceptionC {
		// The folder is the first locked entry.
		EncryptedFolder parent = (EncryptedFolder) lockSet.getEntries()[0];
		assert !parent.isBusinessGroup();
		
		// A pending node taken from the folder becomes the only dependency key. Without one,
		// getDependencyKeys returns null.
		ElementKey key = parent.takePendingNode();
		if (key != null) {
			keys = new ElementKey[]{key};
		}
		
		//Add children
		JournaledChildren journal = new JournaledChildren(parent);
		lockSet.addElement(journal);
		// The folder is pointed at the new journal before any child is inserted.
		parent.setPending(journal.getOwner(), journal.getKey());

		List<ElementKey> names = collector.names;
		if (parent instanceof RecycleBin) {
			for (ElementKey key1: names) {
				BaseEntry entry = (BaseEntry) lockSet.addElement(new KeyPair(parent.getUser(), key1));
				try {
					// In a recycle bin, each child is hashed with its own key string as the name
					// rather than its visible name.
					journal.insertChild(key1, parent.computeNameHash(new FileName(entry.getOwner().toKeyString()), entry.getHandler()));
				} catch (InvalidFileNameException e) {
					assert false: entry.getOwner().toKeyString();
				}
			}
		} else {
			//Deleted entries are added in the first pass, the others in the second.
			boolean deleted[] = new boolean[]{true, false};
			for (boolean deleteType: deleted) {
				for (ElementKey key1: names) {
					BaseEntry entry = (BaseEntry) lockSet.addElement(new KeyPair(parent.getUser(), key1));
					if (deleteType != entry.isDeleted()) {
						continue;
					}
					// If computeNameHash itself throws, the log shows a name hash of 0.
					long nameHash = 0;
					try {
						nameHash = parent.computeNameHash(entry.getName(), entry.getHandler());
						journal.insertChild(key1, nameHash);
					} catch (NamedKeyExceptionA e) {
						// The conflicting child is loaded only to report its name. The exception
						// is then rethrown and ends the transition.
						BaseEntry entry2 = (BaseEntry) lockSet.addElement(new KeyPair(parent.getUser(), e.getKey()));
						log.error("Trying to insert a child with a name, that already exists. "
								+"Child:"+key1
								+"; NameHash:"+nameHash
								+"; Name:"+entry.getName()
								+"; Conflicting Element:"+e.getKey()
								+"; Conflicting Name:"+entry2.getName()
								+"; ParentKey:"+parent.getOwner()
								+"; Journal: "+journal.describeJournal());
						throw e;
					}
					// Deleted entries are inserted and then marked deleted at once, all in the first pass,
					// before any live entry is inserted.
					if (entry.isDeleted()) {
						journal.markChildDeleted(key1, nameHash);
					}
				}
			}
		}
		
		//Remove Dereferenced Links
		ByteTree tree = parent.getLinkStore();
		// Every collected key is removed from the link store, leaving the journal as the place
		// these children are listed.
		for (ElementKey childKey: names) {
			tree.removeChild(childKey);
		}
	}

	@Override
	public final ElementKey[] getDependencyKeys() {
		return keys;
	}

	@Override
	public final short getTypeId() {
		return 264;
	}

	public MigrateNamedChildren() {}

	/**
	 * This class has no fields of its own. Stored fields go to addExtraField, and writeFields
	 * produces an empty group.
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, size, fieldId, level);
			readExtraField(buffer, position, size, fieldId);
		}
		return level + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int level = super.writeFields(buffer);
		writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
		return level + 1;
	}
}
