/*
 * Works out which further elements a move must lock, and whether a folder's children changed,
 * while findTargets is fed entries one at a time. The initial call yields parentKey. The parentKey
 * entry snapshots its refs and links and yields childrenKey. The childrenKey entry is compared
 * with that snapshot to set childrenChanged and fill newNames. Other entries go to the inherited
 * collect unless they are secure, folder or group elements. applyChildChanges later acts on the
 * flags this pass left behind, so it depends on the children step having run.
 */
package app.move;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access2.FolderElement;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import errors.ElementException;
import errors.WrappedCacheException;
import app.group.GroupElement;
import app.lock.rule.LockState;
import app.lock.rule.TargetCollector;
import app.transaction.LockSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public class AdditionalsCollector extends TargetCollector {
	private static final Logger log = LoggerFactory.getLogger(AdditionalsCollector.class);
	private ElementKey parentKey;
	private ElementKey childrenKey;
	private Collection<ElementKey> childNames;
	/**
	 * Refs of the parent, taken when its entry is seen. This stays null for a root element, or
	 * before that step, and the children step reads null as having no snapshot.
	 */
	private Set<KeyPair> oldChildren;
	/**
	 * Keys present in the children entry but not in the snapshot. This is null until the children
	 * step runs.
	 */
	private HashSet<ElementKey> newNames;
	private Set<ElementKey> oldNames;
	private boolean childrenChanged;
	private boolean initialized;
	/**
	 * True when the parent's getRefs() was non-null. In that case the parent's own parent is also
	 * locked, and applyChildChanges increments the element at elementKey.
	 */
	private boolean hasParentLink;

	@Override
	@SneakyThrows(InterruptedException.class)
	public final Collection<ElementKey> findTargets(Element entry, boolean initial) {
		try {
			Collection<ElementKey> rtn;
			if (initial) {
				// Only the first initial call yields parentKey. Later initial calls return null,
				// so the parent is not requested twice.
				if (!initialized) {
					initialized = true;
					rtn = Collections.singleton(parentKey);
				} else {
					rtn = null;
				}
			} else if (entry.getOwner().equals(parentKey)) {
				EncryptedFolder parent = (EncryptedFolder) entry;

				if (!parent.isRootElement()) {
					oldChildren = new HashSet<KeyPair>();
					oldNames = new HashSet<ElementKey>();
					parent.collectRefs(oldChildren);
					parent.collectLinks(oldNames);
				}
				hasParentLink = (parent.getRefs() != null);

				rtn = new ArrayList<ElementKey>();
				//Collect the children element next.
				rtn.add(childrenKey);

				//Also collect parent.
				if (hasParentLink && !parent.getParentKey().equals(parentKey)) {
					// The grandparent is added only when the parent has refs and its parent key
					// differs from parentKey.
					rtn.add(parent.getParentKey());
				}
			} else if (entry.getOwner().equals(childrenKey)) {
				EncryptedFolder children = (EncryptedFolder) entry;
				this.newNames = new HashSet<ElementKey>();

				//Determine if children changed.
				if (children.isRootElement()) {
					//If we have an old list of children out of parent.
					if (!oldChildrenUnset()) {
						// A root children entry with a snapshot adds only FIRST_KEY to newNames
						// and leaves childrenChanged as it was.
						newNames.add(ElementKey.FIRST_KEY);
					}
				} else {
					// With no snapshot the children are assumed changed, so all of childNames are
					// returned.
					if (oldChildrenUnset()) {
						childrenChanged = true;
					} else {
						Set<KeyPair> newChildren = new HashSet<KeyPair>();
						children.collectRefs(newChildren);

						// Any ref that was there before but is missing now counts as a change. For
						// example, old {A, B} and new {A, C} set childrenChanged because B is
						// gone. C goes into newNames unless its key's type code is 10.
						for (KeyPair old: oldChildren) {
							if (!newChildren.contains(old)) {
								childrenChanged = true;
								break; 
							}
						}

						for (KeyPair newChild: newChildren) {
							if (!oldChildren.contains(newChild) 
									&& newChild.getElement().getTypeCode() != 10) {
								newNames.add(newChild.getElement());
							}
						}
						
						Set<ElementKey> newChildren2 = new HashSet<ElementKey>();
						children.collectLinks(newChildren2);

						//Determine added links.
						for (ElementKey newChild: newChildren2) {
							if (!oldNames.contains(newChild)) {
								newNames.add(newChild);
							}
						}
						
						// removeAll edits oldNames in place, leaving only links that vanished. A
						// non-empty remainder marks a change.
						if (!childrenChanged) {
							//Determine Removed Links.
							oldNames.removeAll(newChildren2);
							if (!oldNames.isEmpty()) {
								childrenChanged = true;
							}
						}
					}
				}
				// A change makes childNames the next targets; no change yields none.
				rtn = childrenChanged?childNames:null;
			} else {
				// Secure, folder and group elements add no targets. Any other entry is collected
				// against codeSetA.
				if ( !(entry instanceof SecureElement) && !(entry instanceof FolderElement) && !(entry instanceof GroupElement)) {
					rtn = collect(entry, CodeSets.codeSetA);
				} else {
					rtn = null;
				}
			}
			return rtn;
		} catch (ElementException e) {
			// Element failures are logged and end this step with no targets instead of
			// propagating.
			log.error("getAdditionals", e);
			return null;
		}
	}

	private boolean oldChildrenUnset() {
		return oldChildren == null;
	}

	@Override
	public final void handleError(ElementException e) {
	}

	@Override
	public final LockState lockState(Element entry) {
		// Entries owned by the parent or children key are locked; any other entry is only a
		// target.
		return (entry.getOwner().equals(childrenKey) || entry.getOwner().equals(parentKey))?LockState.LOCK:LockState.TARGET;
	}

	public final HashSet<ElementKey> getNewNames() {
		return newNames;
	}

	public final void applyChildChanges(EncryptedFolder copy, ElementKey elementKey, LockSet lockSet) throws WrappedCacheException, ElementException {
		if (childrenChanged) {
			// Each name in childNames is loaded under elementKey. For each folder child, its
			// children are updated from copy's strict storage, that storage is committed, and the
			// children are updated again.
			assert elementKey.isType11() || elementKey.isLegacyType(): elementKey;

	    	for (ElementKey name: childNames) {
	    		Element child = lockSet.addElement(new KeyPair(elementKey, name));
				if (child instanceof EncryptedFolder) {
	    			((EncryptedFolder) child).updateChildren(lockSet, copy.getStorageStrict());
    		    	((EncryptedFolder) child).getStorage2().commit(lockSet, copy.getStorageStrict());
	    			((EncryptedFolder) child).updateChildren(lockSet, copy.getStorageStrict());
	    		}
	    	}
		}

		// When the parent had refs, the element at elementKey alone is loaded, and it is
		// incremented if it is a SecureElement.
		if (hasParentLink) {
			Element parent = lockSet.addElement(new KeyPair(elementKey));

			//Increment Children.
			if (parent instanceof SecureElement) {
				((SecureElement) parent).increment();
			}
		}
	}
}
