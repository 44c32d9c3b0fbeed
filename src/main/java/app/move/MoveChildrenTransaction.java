/*
 * Moves a list of child entries, plus optional extra metadata rows, out of a source folder into a
 * target folder within one locked transaction. addStages chains the children collector, owner
 * selector and subset filter, and adds the move collector only when the folders differ.
 * applyTransition checks that each child still sits in the source and that its target name is held
 * by the expected element. It then either merges the child into that holder or re-parents and
 * renames it. readFields and writeFields carry extraProps and movedLocks, the merged record that
 * readFirst hands back.
 */
package app.move;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.activity.ListRecord;
import app.activity.Record;
import codec.ServerClock;
import app.codec2.Serializer;
import app.conflict.ItemPreconditionException;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.RecycleBin;
import app.entity2.VersionedEntry;
import errors.ConnectionError;
import errors.ElementException;
import errors.WrappedCacheException;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;
import app.journal.JournaledChildren;
import app.lock.rule.TargetFinder;
import app.policy.ChildListMerger;
import app.policy.OwnerSelector;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import app.transaction3.AbstractTransaction;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MoveChildrenTransaction extends AbstractTransaction {
	private KeyPair sourceKey;
	private KeyPair targetKey;
	private AdditionalsCollector childAdditionals;
	private ElementMetadata[] extraProps;
	private SubsetFilter lockProvider;
	private OwnerSelector targetResolver;
	private TargetFinder moveAdditionals;
	private boolean sameParent;
	private ListRecord movedLocks;

	@Override
	protected final boolean isRetryable() {
		return false;
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(childAdditionals);
		stages.add(targetResolver);
		stages.add(lockProvider);
		// The move-specific stage is added only when nodes leave one folder for another.
		if (!sameParent) {
			stages.add(moveAdditionals);
		}
	}

	/**
	 * Override {@link app.transaction3.AbstractTransaction#readFirst(app.entity.Element[])}
	 * to return the record merged from the moved folders, if there is one.
	 */
	@Override
	protected final Record readFirst(Element[] entries) throws ConnectionError {
		// When the move crossed folders, the record merged in applyTransition, or read back by
		// readFields, replaces the default first record.
		if (movedLocks != null) {
			return movedLocks;
		} else {
			return super.readFirst(entries);
		}
	}

	@Override
	public final String getName() {
		return Messages.translate("Transaction.114");
	}

	@Override
	protected final void applyTransition(LockSet lockSet)throws ElementException, FacadeBaseException {
		EncryptedFolder ancestor = (EncryptedFolder) lockSet.addElement(sourceKey);
		JournaledChildren ancJournal = ancestor.openJournal(lockSet);
		EncryptedFolder parent = (EncryptedFolder) lockSet.addElement(targetKey);
		JournaledChildren parentJournal = parent.openJournal(lockSet);
		// The recycle bin is chosen from the source folder's parent key. It receives nodes that
		// are copied onto an existing versioned holder.
		RecycleBin target = targetResolver.resolveOwner(ancestor.getParentKey(), lockSet);
		assert !parent.isDeleted();
		assert !ancestor.isDeleted();

		try {
			lockSet.addElement(ancestor.getLockTarget());

			for (int i = 0; i < steps.length; i++) {
				BaseEntry node = (BaseEntry) lockSet.addElement(steps[i].key);
				assert !node.isDeleted();
				//Check that child is part of this ancestor;
				if (!node.getNodeKey().equals(ancestor.getOwner())) {
					// A node already under the target means this move was applied before, so it
					// aborts silently. A node under any other folder is reported as moved
					// elsewhere.
					if (node.getNodeKey().equals(parent.getOwner())) {
						throw new SilentAbortException();
					}
					throw new FacadeBaseException(node.getName()+" has already been moved elsewhere.");
				}
				if (node.isDeleted()) {
					throw new FacadeBaseException("Cannot move "+node+" because it is deleted");
				}

				if (!sameParent) {
					assert node instanceof EncryptedFolder;
					// Across folders each node must be an EncryptedFolder, and its record is
					// folded into movedLocks for readFirst.
					movedLocks = ChildListMerger.mergeResults(movedLocks, (EncryptedFolder) node);
				}

				// names and nodeKeys line up with steps by index; extraProps continue from index
				// steps.length.
				FileName name = names[i];
				ElementKey dependency = nodeKeys[i];

				//Look up the element that currently holds the name in the target.
				ElementKey existing = restoreStep.resolveName(parent, name);
				// An unheld name maps to ROOT_KEY, the same value a dependency uses to expect the
				// name to be free.
				if (existing == null) {
					existing = ElementKey.ROOT_KEY;
				}

				//The holder found must be the one expected, or none at all.
				if (!existing.equals(dependency)) {
					// For example, dependency ROOT_KEY with holder X fails as an unexpected
					// element, and dependency X with holder Y fails as a mismatch. Dependency X
					// with no holder passes this check.
					if (dependency.equals(ElementKey.ROOT_KEY)) {
						throw new FacadeBaseException("Encountered unexpected element with same name: "+name+"("+existing+")");
					}
					if (!existing.equals(ElementKey.ROOT_KEY)) {
						throw new FacadeBaseException("Expected to replace "+name+"("+dependency+") but found "+name+"("+existing+")");
					}
				}
				boolean handled = false;
				// When a holder was expected, the type code of its key decides whether the node is
				// merged into it instead of being moved.
				if (dependency != ElementKey.ROOT_KEY) {
					if (existing.getTypeCode() == 19) {
						parent.getChildTable().contains(existing);
					} else if (existing.getTypeCode() == 18) {
						// The node's versioned content is copied onto the existing holder. The
						// node itself is then attached back to the source at lockProvider's
						// revision and added to the recycle bin.
						copyNode(lockSet, (VersionedEntry) lockSet.addElement(new KeyPair(parent.getParentKey(), existing)), (VersionedEntry) node);

						node.attach(ancestor, ancJournal, lockProvider.getRevision(), lockSet);

						target.addChild(node, ancestor, lockSet);

						handled = true;
					} else if (existing.matchesAnyType(CodeSets.codeSetA)) {
						//Key Already being used.
						EncryptedFolder existingFolder = (EncryptedFolder) lockSet.addElement(new KeyPair(parent.getParentKey(), existing));
						// The node's folder merges into the existing folder, and keyMap records
						// that the node's key pair now resolves to that folder's key pair.
						existingFolder.mergeFrom((EncryptedFolder) node);
						KeyPair oldKey = node.hasKeyId();
						keyMap.put(oldKey, existingFolder.hasKeyId());
						handled = true;
					}
				}

				if (!handled) {
					// The name is read before setPending(name) runs, and this earlier name is the
					// one hashed for removal from the source journal.
					FileName nodeName = node.getName();
					//Move node
					node.setPending(name);
					node.setNodeKey(parent);

					// Business groups drop the child from the journal by name hash; other folders
					// drop its key from their slots.
					if (ancestor.isBusinessGroup()) {
						ancJournal.removeChild(node.getOwner(), ancestor.computeNameHash(nodeName, node.getHandler()));
					} else {
						ancestor.getSlots().removeKeys(new ElementKey[]{node.getOwner()});
					}

					restoreStep.insertChildByPath(parent, parentJournal, name, node.getOwner());

					//Compile Metadata for events.
					recordChangeSet(node, childAdditionals.getNewNames(), lockSet);
				}
			}

			// Extra rows take their names and nodeKeys after the steps' entries. For example, with
			// 3 steps and 2 rows, the rows use indexes 3 and 4.
			if (extraProps != null && extraProps.length > 0) {
				// The target's child table is created on demand from its strict storage's files
				// key before any row is added.
				if (parent.getChildTable() == null) {
					parent.initKeyCache(parent.getStorageStrict().getFilesKey());
				}

				for (int i = 0; i < extraProps.length; i++) {
					int indexer = steps.length+i;
					ElementMetadata prop = extraProps[i];
					ancestor.getChildTable().removeNode(prop);
					// A row that expects an existing entry fails the precondition when that entry
					// is not in the target's table.
					if (nodeKeys[indexer] != ElementKey.ROOT_KEY && !parent.getChildTable().contains(nodeKeys[indexer])) {
						throw new ItemPreconditionException(parent.getOwner());
					}
					prop.setPermissions(names[indexer]);
					parent.getChildTable().addChild(prop);
					recordChangesWith(parent, prop, childAdditionals.getNewNames(), lockSet);
				}
			}

			//Update Links
			childAdditionals.applyChildChanges(parent, key, lockSet);

			// The source folder is stamped only when source and target are the same; the target is
			// stamped in every case.
			if (sameParent) {
				ancestor.setOwner(getLoginName(), rootId, ServerClock.currentTime());
			}
			parent.setOwner(getLoginName(), rootId, ServerClock.currentTime());
		} catch (WrappedCacheException e) {
			// Cache failures surface as FacadeBaseException.
			throw new FacadeBaseException(e);
		}
	}

	@Override
	public final short getTypeId() {
		return 114;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		// Each field is a size, an int id and a body. Unknown ids go to addExtraField, and
		// readExtraField receives every field's body start and size. The ids must match those used
		// in writeFields.
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
			//movedLocks
			case -1046289856:
				movedLocks = (ListRecord) BaseMessage.readMessage(buffer);
				break;
			//extraProps
			case 102977465: {
				int count = Serializer.readCount(buffer);
				extraProps = new ElementMetadata[count];
				for (int index = 0; index < count; index++) {
					ElementMetadata prop = ElementMetadata.readFrom(buffer);
					extraProps[index] = prop;
				}
				break;
			}
			default:
				addExtraField(buffer, size, fieldId, level);
				break;
			}
			readExtraField(buffer, position, size, fieldId);
		}
		return level + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int level = super.writeFields(buffer);
		// A length placeholder is written first and closed by writeFieldGroup with the final
		// count. Each field's header is patched with its length after its body, and null fields
		// are left out entirely.
		int start = writeLengthPlaceholder(buffer);
		byte fieldCount = 0;
		if (movedLocks != null) {
			fieldCount++;
			int fieldStart = writeHeaderPlaceholder(buffer, -1046289856);
			movedLocks.toBytes(buffer);
			patchLength(buffer, fieldStart);
		}
		if (extraProps != null) {
			fieldCount++;
			int fieldStart = writeHeaderPlaceholder(buffer, 102977465);
			// extraProps is stored as a count followed by each entry, the order readFields
			// expects.
			Serializer.writeCount(extraProps.length, buffer);
			for (ElementMetadata prop : extraProps) {
				prop.writeTo(buffer);
			}
			patchLength(buffer, fieldStart);
		}
		writeFieldGroup(buffer, fieldCount, start, level);
		return level + 1;
	}
}
