/*
 * Resolves file names to child keys and edits the children list of a file node's pending node.
 * Each name's position is an offset computed by hashing the name with key bytes. findTargets is
 * called repeatedly as elements load. A lookup folder, when given, supplies the key bytes. The
 * file node then leads to its pending node, that node's change journal is indexed by offset, and
 * the sorted child lists are followed for names still unresolved. The resulting resolvedPaths
 * serve resolveName and skipPath. The insert, update and replace methods recompute offsets with
 * the stored key bytes, so they depend on findTargets having reached the folder and the pending
 * node first.
 */
package app.policy;

import errors.ConnectionError;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.FileName;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionB;
import errors.NamedKeyExceptionC;
import app.melvenex.FileMeta;
import app.melvenex.MelveNex;
import app.lock.rule.LockState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.journal.ChangeEntry;
import app.journal.ChangeKey;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import lombok.SneakyThrows;
import java.util.TreeMap;
import java.util.TreeSet;

/**
* Inserts children into the children list of a file node's pending node,
* locating the entries by the hashed offsets of their file names.
*/
public class NamedChildInserter extends ChildInserter {
    private static final Logger LOG = LoggerFactory.getLogger(NamedChildInserter.class);
    /**
     * The file node whose owner equals name, captured in findTargets. Its computeHashWithKey
     * produces every offset used here.
     */
    private FileNode sourceElement;
    /**
     * True only for the single-name constructor. insertChildByName asserts it because it reads
     * pathSteps[0] alone.
     */
    private boolean singleName;
    /**
     * Key of sourceElement's pending node. Every edit method asserts that the children list it
     * receives has this owner.
     */
    private ElementKey parentName;
    /**
     * Optional key loaded before the file node. The folder with this owner supplies keyBytes;
     * without it, keyBytes stays null.
     */
    private ElementKey nameToFind;
    /**
     * The loaded pending node. The branch that loads it requires this to be null, so it is indexed
     * only once.
     */
    private JournaledChildren parentElement;
    /**
     * Names whose offset falls inside a sorted child list, mapped to that list's key. The values
     * are the lists still to be loaded or being followed.
     */
    private Map<FileName, ElementKey> matchedPaths;
    /**
     * Loaded sorted child lists by owner, so a chain of offsets that reaches one of them continues
     * in memory.
     */
    private Map<ElementKey, SortedChangeIndex> matchedElements;
    /**
     * Children found in type-47 lists. They are left unlocked and resolved by their own file names
     * when they load.
     */
    private Set<ElementKey> candidateNames;
    /**
     * Journal offsets of plain child additions, mapped to the child node key.
     */
    private SortedMap<Long, ElementKey> offsetIndex;
    /**
     * Offsets holding a removal or a children array. A name hashing to one of these is not looked
     * up in the sorted lists.
     */
    private SortedSet<Long> occupiedOffsets;
    private byte[] keyBytes;
    /**
     * Ensures the initial lookup returns a start key only on its first call.
     */
    private boolean initialized;
    /**
     * Final result of the walk: each file name found so far and its child key.
     */
    private final Map<FileName, ElementKey> resolvedPaths = new HashMap<>();
    /**
     * Decides whether the pending node is locked as a target or only locked.
     */
    private boolean targetOnParent;

    /**
     * @param nameToFind     file name to insert
     * @param parent         file node to insert in
     * @param parentIsTarget whether the pending node is locked as a target
     * @param n              key looked up first, may be null
     */
    public NamedChildInserter(FileName nameToFind, ElementKey parent, boolean parentIsTarget, ElementKey n) {
        super(new FileName[] { nameToFind }, parent);
        singleName = true;
        initialized = false;
        this.targetOnParent = parentIsTarget;
        this.nameToFind = n;
    }

    /**
     * @param name key of the file node
     */
    @Deprecated
    NamedChildInserter(ElementKey name) {
        // No path steps are set here, so findTargets returns every sorted child key of the pending
        // node instead of looking up names.
        super(name);
        singleName = false;
        initialized = false;
        this.targetOnParent = true;
    }

    /**
     * @param filenames Files to lookup
     * @param parent    element to add childrens to
     */
    NamedChildInserter(FileName[] filenames, ElementKey parent, boolean parentIsTarget, ElementKey n) {
        super(filenames, parent);
        singleName = false;
        initialized = false;
        this.targetOnParent = parentIsTarget;
        this.nameToFind = n;
    }

    /**
     * Called once with initialLookup true and then once per loaded element. It returns the keys to
     * load next, or null. The owner is tested in a fixed order: lookup folder, file node, pending
     * node, matched sorted lists, type-47 lists, and finally candidate names.
     */
    @Override
    @SneakyThrows(ConnectionError.class)
    public final Collection<ElementKey> findTargets(Element a_next, boolean initialLookup) {
        Collection<ElementKey> b_ret = null;
        if (initialLookup) {
            // A repeated initial call returns null, so the start key is not requested twice.
            if (!initialized) {
                initialized = true;
                // With a lookup key, the folder is loaded first and leads on to name. Otherwise
                // the file node is loaded directly.
                if (nameToFind != null) {
                    b_ret = Collections.singleton(nameToFind);
                } else {
                    b_ret = Collections.singleton(name);
                }
            }
        } else {
            if (a_next.getOwner().equals(nameToFind)) {
                assert (a_next instanceof EncryptedFolder);
                // The folder's storage must be file metadata. Its key bytes are kept for every
                // later offset, and then the file node is requested.
                MelveNex keys = ((EncryptedFolder) a_next).getStorageStrict();
                assert (keys instanceof FileMeta);
                keyBytes = ((FileMeta) keys).getKeyBytes();
                b_ret = Collections.singleton(name);

            } else if (a_next.getOwner().equals(name)) {
                // The file node leads to its pending node, whose journal holds the children.
                sourceElement = (FileNode) a_next;
                parentName = sourceElement.getPendingNode();
                b_ret = Collections.singleton(parentName);
            } else if (parentName != null && a_next.getOwner().equals(parentName) && parentElement == null) {
                // Each journal change's version serves as its offset. Removals and children arrays
                // mark the offset as occupied; other changes give the child key directly. For
                // example, a plain child added at version 12 maps 12 to its node, so a name
                // hashing to 12 resolves with no further load.
                parentElement = (JournaledChildren) a_next;
                offsetIndex = new TreeMap<>();
                occupiedOffsets = new TreeSet<>();
                for (ChangeEntry ek : parentElement.allChanges()) {
                    if (ek.isRemoval || ek.key.isChildrenArray()) {
                        occupiedOffsets.add(ek.key.getVersion());
                    } else {
                        offsetIndex.put(ek.key.getVersion(), ek.key.getNode());
                    }
                }
                matchedPaths = new HashMap<>();
                matchedElements = new HashMap<>();
                if (pathSteps != null) {
                    for (FileName path : pathSteps) {
                        // For each name, a journal hit resolves it at once. An occupied offset
                        // leaves it unresolved. Otherwise, the sorted child list covering the
                        // offset, if there is one, is queued in matchedPaths.
                        long offset = sourceElement.computeHashWithKey(path, keyBytes);
                        ElementKey id = offsetIndex.get(offset);
                        if (id != null) {
                            this.resolvedPaths.put(path, id);
                        } else if (!occupiedOffsets.contains(offset)) {
                            id = parentElement.findSortedChild(offset);
                            if (id != null) {
                                this.matchedPaths.put(path, id);
                            }
                        }
                    }
                    // Only the sorted lists are loaded next. Names resolved from the journal need
                    // no load.
                    b_ret = matchedPaths.values();
                } else {
                    // Without path steps, every sorted child key of the pending node is loaded.
                    b_ret = parentElement.getSortedChildKeys();
                }
            } else if (matchedPaths != null && matchedPaths.containsValue(a_next.getOwner())) {
                if (matchedPaths.containsValue(a_next.getOwner())) {
                    // Recorded before the chains are followed, so any chain that reaches this list
                    // again uses it without a reload.
                    matchedElements.put(a_next.getOwner(), (SortedChangeIndex) a_next);
                    Map<FileName, ElementKey> addMap = new HashMap<>();
                    for (Map.Entry<FileName, ElementKey> filenameid : matchedPaths.entrySet()) {
                        if (filenameid.getValue().equals(a_next.getOwner())) {
                            FileName name = filenameid.getKey();
                            long offset = sourceElement.computeHashWithKey(name, keyBytes);
                            SortedChangeIndex nextlist = (SortedChangeIndex) a_next;
                            // follow the chain of child lists while they are already loaded
							for (;; ) {
                                // The first key at the offset resolves the name. The chain then
                                // moves on to the name's next version.
                                List<ElementKey> keys = parentElement.childKeysAt(offset, nextlist, false);
                                if (keys.size() > 0) {
                                    resolvedPaths.put(name, keys.get(0));
                                    // Following versions are resolved from the journal as long as
                                    // it holds a plain child at their offset.
                                    name = name.nextVersion();
                                    offset = sourceElement.computeHashWithKey(name, keyBytes);
                                    while (offsetIndex.get(offset) != null) {
                                        resolvedPaths.put(name, offsetIndex.get(offset));
                                        name = name.nextVersion();
                                        offset = sourceElement.computeHashWithKey(name, keyBytes);
                                    }
                                    // An occupied offset ends the chain, because removals or a
                                    // children array there hide any sorted entry.
                                    if (occupiedOffsets.contains(offset)) {
                                        break;
                                    } else {
                                        ElementKey id = parentElement.findSortedChild(offset);
                                        if (id != null) {
                                            // An already loaded list continues the loop with the
                                            // new offset. An unloaded one is queued in addMap, and
                                            // the chain stops until it arrives.
                                            nextlist = matchedElements.get(id);
                                            if (nextlist != null) {
                                                continue;
                                            }
                                            addMap.put(name, id);
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Each newly queued list is returned at most once. Every new name still goes
                    // into matchedPaths, so the list's arrival resumes that name's chain.
                    List<ElementKey> keys = new ArrayList<>();
                    for (Map.Entry<FileName, ElementKey> filenameid : addMap.entrySet()) {
                        if (!matchedPaths.values().contains(filenameid.getValue())) {
                            keys.add(filenameid.getValue());
                        }
                        matchedPaths.put(filenameid.getKey(), filenameid.getValue());
                    }
                    b_ret = keys;
                }
            } else if (a_next.getOwner().getTypeCode() == 47) {
                // Type-47 lists yield candidate children: entries matching codeSetK that are not
                // children arrays and whose offset has no removal in the pending node.
                candidateNames = new HashSet<>();
                SortedChangeIndex list2 = (SortedChangeIndex) a_next;
                for (ChangeKey id : list2.entriesMatching(CodeSets.codeSetK, false)) {
                    if (!id.isChildrenArray() && !parentElement.hasRemovalsAt(id.getVersion())) {
                        candidateNames.add(id.getNode());
                    }
                }
                b_ret = candidateNames;
            } else if (candidateNames != null && candidateNames.contains(a_next.getOwner())) {
                // A loaded candidate is resolved by its own file name. b_ret stays null, so
                // nothing more is requested.
                resolvedPaths.put(((BaseEntry) a_next).getFileName(), a_next.getOwner());
            }
        }
        return b_ret;
    }

    @Override
    public final LockState lockState(Element a_element) {
        // The file node is always locked. The pending node is a target only when targetOnParent is
        // set. Candidates and type-47 elements are not locked, and everything else is a target.
        if(a_element.getOwner().equals(this.name)) {
            return LockState.LOCK;
        } else if (a_element.getOwner().equals(this.parentName)) {
            return targetOnParent ? LockState.TARGET : LockState.LOCK;
        } else {
            if(candidateNames!=null && candidateNames.contains(a_element.getOwner())) {
                return LockState.NONE;
            } else {
                return a_element.getTypeId() == 47 ? LockState.NONE : LockState.TARGET;
            }
        }
    }

    @Override
    public final ElementKey resolveName(FileNode a_parent, FileName name) {
        // Verify that this is used correctly
        assert (a_parent.getOwner().equals(this.name));
        // Returns null for names not resolved during findTargets. skipPath treats such a name as
        // free.
        return resolvedPaths.get(name);
    }

    @Override
    public final void insertChildByName(FileNode sourceElement, JournaledChildren parentElement, ElementKey myname, ElementKey childName) throws NamedKeyExceptionA, ElementException {
        assert (singleName) :
                "This method may only be used if object was initialized with one single name: NamedChildIntoChildrenArrayInserter(FileName nameToFind, ElementKey parent)"
                ;
        assert (sourceElement.getOwner().equals(this.name));
        assert (parentElement.getOwner().equals(this.parentName));
        // Removes myname at the offset of the single path step and then inserts childName at that
        // same offset. A NamedKeyExceptionC from the removal is logged, and the insert still
        // happens.
        long offset = sourceElement.computeHashWithKey(pathSteps[0], keyBytes);
        try {
            parentElement.removeChild(myname, offset);
        } catch (NamedKeyExceptionC e) {
            LOG.warn("", e);
        }
        parentElement.insertChild(childName, offset);
    }

    @Override
    public final void insertChildByPath(FileNode sourceElement, JournaledChildren parentElement, FileName name, ElementKey myname) throws NamedKeyExceptionA {
        assert (sourceElement.getOwner().equals(this.name));
        assert (parentElement.getOwner().equals(this.parentName));
        // Uses the same hash and key bytes that findTargets used for lookup, so an inserted child
        // sits where a later lookup of the name will search.
        long offset = sourceElement.computeHashWithKey(name, keyBytes);
        parentElement.insertChild(myname, offset);
    }

    @Override
    public final void removeChild(FileNode sourceElement, JournaledChildren parentElement, FileName name, ElementKey myname) throws NamedKeyExceptionA {
        insertChildByPath(sourceElement, parentElement, name, myname);
    }

    @Override
    public final FileName skipPath(FileNode sourceElement, FileName name) {
        assert (sourceElement.getOwner().equals(this.name));
        // Steps through nextVersion until a name has no resolved key. For example, if a name and
        // its next version are both resolved, the version after them is returned.
        while (resolveName(sourceElement, name) != null) {
            name = name.nextVersion();
        }
        return name;
    }

    @Override
    public final void updateChild(FileNode sourceElement, JournaledChildren parentElement, FileName name, ElementKey changeKey) throws NamedKeyExceptionB {
        assert (sourceElement.getOwner().equals(this.name));
        assert (parentElement.getOwner().equals(this.parentName));
        // Clears the deleted-child entry for changeKey at the name's offset. A NamedKeyExceptionC
        // is logged and not rethrown.
        long offset = sourceElement.computeHashWithKey(name, keyBytes);
        try {
            parentElement.removeDeletedChild(changeKey, offset);
        } catch (NamedKeyExceptionC e) {
            LOG.warn("", e);
        }
    }

    @Override
    public final void replaceChild(FileNode sourceElement, JournaledChildren parentElement, FileName name, ElementKey changeKey) throws ElementException {
        assert (sourceElement.getOwner().equals(this.name));
        assert (parentElement.getOwner().equals(this.parentName));
        long offset = sourceElement.computeHashWithKey(name, keyBytes);
        try {
            // Only removes through removeChild and adds nothing back. A NamedKeyExceptionC
            // is logged.
            parentElement.removeChild(changeKey, offset);
        } catch (NamedKeyExceptionC e) {
            LOG.warn("", e);
        }
    }
}
