package app.policy;

import app.access.ElementKey;
import app.access.FileName;
import app.conflict.GenericTransactionException;
import app.entity2.FileNode;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionB;
import app.lock.rule.TargetFinder;
import app.journal.JournaledChildren;

/**
 * Inserts, removes and replaces children of a file node by their file names.
 */
public abstract class ChildInserter extends TargetFinder {
	protected ElementKey name;
	protected FileName[] pathSteps;

	public ChildInserter(ElementKey parent) {
		// The parent key must be of type N. This is checked only when assertions are enabled.
		assert (parent.isTypeN());
		this.name = parent;
	}

	/**
	 * With the single-key constructor pathSteps stays null. NamedChildInserter then targets all
	 * child names instead of hashing paths.
	 */
	public ChildInserter(FileName[] paths, ElementKey parent) {
		this(parent);
		this.pathSteps = paths;
	}

	public abstract ElementKey resolveName(FileNode a_parent, FileName nameRef);

	public abstract void insertChildByName(FileNode a_parent, JournaledChildren childRecord, ElementKey key, ElementKey changeKey) throws NamedKeyExceptionA, ElementException;

	public abstract void insertChildByPath(FileNode a_parent, JournaledChildren childRecord, FileName nameRef, ElementKey key) throws NamedKeyExceptionA;
	
	public abstract FileName skipPath(FileNode a_parent, FileName nameRef);

	public abstract void removeChild(FileNode a_parent, JournaledChildren childRecord, FileName nameRef, ElementKey key) throws NamedKeyExceptionA, GenericTransactionException;

	public abstract void updateChild(FileNode a_parent, JournaledChildren childRecord, FileName nameRef, ElementKey key) throws NamedKeyExceptionB;

	public abstract void replaceChild(FileNode a_parent, JournaledChildren childRecord, FileName nameRef, ElementKey key) throws ElementException;

	@Deprecated
	public static ChildInserter createInserter(FileNode a_element) {
		if (a_element.isBusinessGroup()) {
			return new NamedChildInserter(a_element.getOwner());
		} else {
			return new LockingItemTracker(a_element.getOwner());
		}
	}

	/**
	 * @param filename file name to insert
	 * @param a_element file node to insert in
	 * @return an inserter for the given file node
	 */
	public static ChildInserter createInserter(FileName filename, FileNode a_element) {
		// The single-name form sets the pending node as target and has no root key. Only this form
		// permits insertChildByName.
		if (a_element.isBusinessGroup()) {
			return new NamedChildInserter(filename, a_element.getOwner(), true, null);
		} else {
			return new LockingItemTracker(filename, a_element.getOwner());
		}
	}
	
	/**
	 * @param filename file name to insert
	 * @param a_element file node to insert in
	 * @param rootId key looked up first, may be null
	 * @return an inserter for the given file node
	 */
	public static ChildInserter createInserter(FileName filename, FileNode a_element, ElementKey rootId) {
		if (a_element.isBusinessGroup()) {
			// rootId is checked and used only for business groups; other nodes ignore it. Here the
			// pending node is locked rather than targeted.
			assert (rootId == null || rootId.matchesType((byte)15));
			return new NamedChildInserter(filename, a_element.getOwner(), false, rootId);
		} else {
			return new LockingItemTracker(filename, a_element.getOwner());
		}
	}

	/**
	 * @param filename file names to insert
	 * @param a_element file node to insert in
	 * @return an inserter for the given file node
	 */
	public static ChildInserter createInserter(FileName[] filename, FileNode a_element) {
		// The array form is not single-name, so insertChildByName fails its assertion on the
		// result.
		if (a_element.isBusinessGroup()) {
			return new NamedChildInserter(filename, a_element.getOwner(), true, null);
		} else {
			return new LockingItemTracker(filename, a_element.getOwner());
		}
	}
	
	public static ChildInserter createInserter(FileName[] filename, FileNode a_element, ElementKey rootId) {
		if (a_element.isBusinessGroup()) {
			assert (rootId == null || rootId.matchesType((byte)15));
			return new NamedChildInserter(filename, a_element.getOwner(), false, rootId);
		} else {
			return new LockingItemTracker(filename, a_element.getOwner());
		}
	}
}
