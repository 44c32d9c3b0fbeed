package tree;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import protocol.BaseRuntimeException;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import errors.MultipleElementException;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of element keys, each with a flag byte, that can be read from and
 * written to a byte buffer.
 * <p>
 * <p><code>Thread note</code> internal, this class is thread safe.
 */
public class ByteTree implements Cloneable {

	/** Reference holding the list of children. */
	private ChildArray root;

	/**
	 * Delegates to copy, so the clone gets its own child array.
	 */
	public synchronized Object clone() {
		return copy();
	}

	/**
	 * Create an instance of an empty collection of children.
	 */
	public ByteTree() {
		root = new ChildArray();
	}

	/**
	 * Create an instance of a tree from a data buffer.
	 *
	 * @param data data to parse
	 */
	private ByteTree(ByteBuffer data) {
		root = new ChildArray(data);
	}

	/**
	 * Test the presence of a specific value in the record.
	 *
	 * @param code the tag code to look for in the receiver list
	 * @return true if there is such a tag in this list, false otherwise
	 */
	public final boolean containsKey(byte code) {
		return root.indexOfKey(code) != -1;
	}

	/**
	 * Is there any of a specific set of tag codes in the object tree? test
	 * each tag in the tag array to see if there is a value in the receiver
	 * list children which matches the code.
	 *
	 * @param code the code array to search for
	 * @return true if the list contains at least one key code from the given
	 * array of codes, or false otherwise
	 */
	public final boolean containsAnyKey(byte[] code) {
		boolean match = false;
		for (byte b : code) {
			if ((root.firstIndexOfKey(b) >= 0)) {
				match = true;
				break;
			}
		}
		return match;
	}

	/** Whether a child of the given type code is present. */
	public final boolean hasType(byte code) {
		return containsKey(code);
	}

	public final boolean hasSlot(byte code) {
		return containsKey(code);
	}

	/** The first child of the given type code, or null. */
	public final ElementKey getSlot(byte code) {
		return getChild(code);
	}

	public final ElementKey find(byte code) {
		return getChild(code);
	}

	public final ElementKey keyFor(byte code) {
		return getChild(code);
	}

	public final ElementKey getKey(byte code) {
		return getChild(code);
	}

	/** Removes every child of the given type code. */
	public final void clear(byte code) {
		removeAllByKey(code);
	}

	//{{{ ############################ Child management ############################
	public final boolean contains(ElementKey element) {
		return root.indexOf(element) != -1;
	}

	public final int indexOf(ElementKey element) {
		return root.indexOf(element);
	}

	/**
	 * Find the first child that has the given type code.
	 *
	 * @param value the type code of a child key to look for
	 * @return the element key, or null if not found
	 */
	public final synchronized ElementKey getChild(byte value) {
		int offset = root.indexOfKey(value);
		return (offset == -1) ? null : root.childAt(offset);
	}

	/**
	 * Remove all entries with a specific type code from the tree.
	 *
	 * @param key a key code which identifies the elements to remove
	 */
	public final synchronized void removeAllByKey(byte key) {
		// Rescans from the start after every removal, because each removal installs a new, shorter
		// array and shifts the indexes.
		int offset = root.indexOfKey(key);
		while (offset != -1) {
			root.removeChild(root.childAt(offset));
			offset = root.indexOfKey(key);
		}
	}

	/**
	 * Construct a list of children without filtering them. The flagged
	 * children are included as well.
	 *
	 * @return a list of children, possibly flagged ones
	 */
	public final List<ElementKey> childList() {
		// With no codes and no filter, the list shares the live child array instead of building a
		// filtered copy.
		return new ChildList(root, null, true);
	}

	/**
	 * Produce a selection of children based on an array of filter keys,
	 * including flagged children.
	 *
	 * @param keys the keys to chose
	 * @return a filtered list representation
	 */
	public final List<ElementKey> childListByKeys(byte... keys) {
		return new ChildList(root, null, true, keys);
	}

	/**
	 * Produce an indexed list of children based on an array of filter keys and
	 * some extra filtering.
	 *
	 * @param invalid include or omit invalid (flagged) elements in the answer
	 * @param keys    an only-take array of keys
	 * @return an indexed list of children matching the criteria
	 */
	public final List<ElementKey> childListFiltered(boolean invalid,
													byte... keys) {
		return new ChildList(root, null, invalid, keys);
	}

	public final List<ElementKey> childListWithFilter(Delivery filter,
													  boolean keepFlagged, byte... keys) {
		return new ChildList(root, filter, keepFlagged, keys);
	}

	/**
	 * Create a list of the children whose type code is one of
	 * {@link CodeSets#codeSetK}, flagged ones included.
	 *
	 * @return a list to traverse (never null)
	 */
	public final List<ElementKey> allChildren() {
		return childListByKeys(CodeSets.codeSetK);
	}

	/** A copy of all children, flagged ones included. */
	public final List<ElementKey> getAll() {
		return allKeys();
	}

	public final List<ElementKey> keys() {
		return allKeys();
	}

	public final List<ElementKey> getKeys() {
		return allKeys();
	}

	private List<ElementKey> allKeys() {
		return new ArrayList<ElementKey>(childList());
	}

	/**
	 * A copy of the children of the given type codes, flagged ones included; a copy, so the tree
	 * may change while it is read.
	 */
	public final List<ElementKey> filter(byte[] codes) {
		return new ArrayList<ElementKey>(childListByKeys(codes));
	}

	public final List<ElementKey> getOfType(byte[] codes) {
		return filter(codes);
	}

	public final List<ElementKey> findAll(byte[] codes) {
		return filter(codes);
	}

	public final List<ElementKey> keysOf(byte[] codes) {
		return filter(codes);
	}

	public final List<ElementKey> valuesOf(byte[] codes) {
		return filter(codes);
	}

	public final List<ElementKey> getKeys(byte[] codes) {
		return filter(codes);
	}

	/** The children of the given type codes; flagged ones only when withFlagged is set. */
	public final ElementKey[] listKeys(boolean withFlagged, byte[] codes) {
		List<ElementKey> keys = childListFiltered(withFlagged, codes);
		return keys.toArray(new ElementKey[keys.size()]);
	}

	/**
	 * Fetches the children of the given type codes below parent; code 32 stands for every type.
	 * Failures go to the visitor.
	 */
	public final <T extends Element> ArrayList<T> select(MetaProvider meta, Delivery filter,
			ElementKey parent, ChildVisitor visitor, byte[] codes) {
		return collectWithHandler(meta, filter, parent, visitor,
				ArrayUtils.containsByte(codes, (byte) 32) ? null : codes);
	}

	/** Fetches the folder's children of the given type codes; failures go to the visitor. */
	public final <T extends Element> ArrayList<T> loadSlotChildren(MetaProvider meta,
			ChildVisitor visitor, EncryptedFolder folder, byte[] codes) {
		return collectWithHandler(meta, null, folder.getUser(), visitor, codes);
	}

	/**
	 * Fetch the elements matching the filter and the codes.
	 *
	 * @param meta   the provider passed to the fetcher
	 * @param filter a filter the elements must satisfy, or null
	 * @param parent the parent key
	 * @param codes  a list of key codes for elements to accept
	 * @param <T>    the generic return type that extends Element
	 * @return a list of successfully fetched elements
	 * @throws MultipleElementException if any element throws an exception
	 */
	public final <T extends Element> ArrayList<T> collect(MetaProvider meta,
														  Delivery filter, ElementKey parent, byte... codes) throws MultipleElementException {
		// Only collect uses the interruptible fetcher; the other collect variants use the simple
		// one.
		return collectInternal(meta, filter, parent, Fetcher.INTERRUPTIBLE, null,
				codes);
	}

	/**
	 * Fetch the elements, using a handler callback when an element fails.
	 *
	 * @param meta   the provider passed to the fetcher
	 * @param filter a filter that must be satisfied by each element
	 * @param parent the parent element key
	 * @param <T>    element type
	 * @return a collection of result objects (never null)
	 */
	public final <T extends Element> ArrayList<T> collectWithHandler(MetaProvider meta,
																	 Delivery filter, ElementKey parent, ChildVisitor visitor, byte... code) {
		return collectInternal(meta, filter, parent, Fetcher.SIMPLE, visitor, code);
	}

	/**
	 * Fetch the elements without a handler callback.
	 *
	 * @param meta the provider passed to the fetcher
	 * @param parent the parent element key
	 * @param filter a filter that must be satisfied by each element
	 * @param codes  an array of key codes to filter
	 * @param <T>    element type
	 * @return a collection of result objects (never null)
	 */
	public final <T extends Element> ArrayList<T> collectWithoutHandler(MetaProvider meta,
																		Delivery filter, ElementKey parent, byte... codes) {
		return collectInternal(meta, filter, parent, Fetcher.SIMPLE, null, codes);
	}

	/**
	 * Fetch all children that do not match any of the codes, using the key of
	 * the folder as parent. Failures are passed to the visitor.
	 *
	 * @param provider     the provider passed to the fetcher
	 * @param childVisitor the visitor that handles failures
	 * @param folder       the folder to be used as a parent
	 * @param codes        a list of codes to skip
	 * @return a list of child elements (never null)
	 */
	public final <T extends Element> ArrayList<T> mapChildren(MetaProvider provider,
															  ChildVisitor childVisitor, EncryptedFolder folder, byte... codes)
			throws ElementException {
		ArrayList<T> listOfTypes = new ArrayList<T>();
		Collection<ElementKey> keys = null;
		// The list is taken under the tree lock, but fetching happens outside it.
		synchronized (this) {
			keys = allKeys();
		}
		for (ElementKey key : keys) {
			// Unlike collect, the codes here name children to skip.
			if (!key.matchesAnyType(codes)) {
				try {
					listOfTypes.add((T) Fetcher.SIMPLE.fetch(provider, null, new KeyPair(
							folder.getUser(), key)));
				} catch (ElementException e) {
					// Every failure goes to the visitor; an exception thrown by the visitor leaves
					// this method.
					childVisitor.visit(key, e);
				}
			}
		}
		return listOfTypes;
	}

	/**
	 * Internal function used to fetch the elements matching the delivery
	 * filter and the codes. Failures are passed to the callback if there is
	 * one; those not handled are collected and thrown together.
	 *
	 * @param <T>    the generic type
	 * @param delivery a filter the elements must satisfy, or null
	 * @param fetcher the fetcher that creates the elements
	 * @param codes  a code filter
	 * @return a non-null list of elements
	 */
	private <T extends Element> ArrayList<T> collectInternal(MetaProvider meta,
															 Delivery delivery, ElementKey parent, Fetcher fetcher,
															 ChildVisitor callBack, byte... codes) {
		ArrayList<T> items = new ArrayList<T>();
		// Flagged children are always included.
		List<ElementKey> keys = childListWithFilter(delivery, true, codes);
		MultipleElementException list = null;
		for (ElementKey key : keys) {
			try {
				items.add((T) fetcher.fetch(meta, delivery, new KeyPair(
						parent, key)));
			} catch (ElementException ee) {
				// Without a callback, every failure is gathered. With one, only failures whose
				// callback throws are gathered, and the original fetch exception is recorded.
				if (callBack == null) {
					if (list == null)
						list = new MultipleElementException(ee);
					else
						list.addCause(ee);
				} else {
					try {
						callBack.visit(key, ee);
					} catch (ElementException exd) {
						if (list == null)
							list = new MultipleElementException(ee);
						else
							list.addCause(ee);
					}
				}
			}
		}
		// The elements fetched so far travel with the exception, and the checked exception is
		// thrown without being declared.
		if (list != null) {
			list.addItems(items);
			throw sneakyThrow(list);
		}
		return items;
	}

	/**
	 * Add an element to the list of children. Note the current implementation
	 * does not support duplicates.
	 *
	 * @param child the element to add to this children
	 * @return true if the element was added, false if it was already present
	 */
	public final synchronized boolean addChild(ElementKey child) {
		// Only non-K children may be appended; K children are placed with insertChild.
		assert !child.isTypeK();
		if (contains(child))
			return false;
		root.addChild(child);
		return true;
	}

	/** Adds a child in its place: type K children go in front, the others at the end. */
	public final boolean add(ElementKey child) {
		return child.isTypeK() ? insertChild(child, 0) : addChild(child);
	}

	public final boolean addSlot(ElementKey child) {
		return add(child);
	}

	public final boolean registerSlot(ElementKey child) {
		return add(child);
	}

	public final void addAll(ElementKey[] children) {
		for (ElementKey child : children)
			add(child);
	}

	/** Puts the child at the given position, if it is not already a child. */
	public final synchronized void assign(ElementKey child, int index) {
		if (!contains(child))
			root.insertAt(child, Math.max(0, Math.min(index, root.size())));
	}

	/** Replaces all children with the given keys. */
	public final synchronized void setKeys(ElementKey[] children) {
		for (ElementKey old : allKeys())
			root.removeChild(old);
		addAll(children);
	}

	public final byte remove(ElementKey child) {
		return removeChild(child);
	}

	public final void removeKeys(ElementKey[] children) {
		for (ElementKey child : children)
			removeChild(child);
	}

	public final void replace(ElementKey oldKey, ElementKey newKey) {
		replaceChild(oldKey, newKey);
	}

	public final boolean hasEntry(ElementKey child) {
		return contains(child);
	}

	/** Whether the child is present and not marked (a marked child is in the bin). */
	public final synchronized boolean isActive(ElementKey child) {
		int index = root.indexOf(child);
		return index >= 0 && !root.isMarkedAt(index);
	}

	/**
	 * Insert a child at a given position.
	 *
	 * @param key   a key to insert
	 * @param index the index to insert at
	 * @return true if the element was added, false if it was already present
	 */
	public final boolean insertChild(ElementKey key, int index) {
		// Only type K children may be inserted by position.
		assert key.isTypeK();
		if (contains(key))
			return false;
		root.insertAt(key, index);
		return true;
	}

	/**
	 * Remove a list of children from this set of children.
	 *
	 * @param element an array of elements to remove
	 * @return the number of removed elements with a non-zero type code
	 */
	public final int countPresent(ElementKey... element) {
		return root.countPresent(element);
	}

	/**
	 * Remove a child from the collection of children.
	 *
	 * @param child the child to remove
	 * @return return type code of removed element, or 0
	 */
	public final byte removeChild(ElementKey child) {
		return root.removeChild(child);
	}
	//}}}

	/**
	 * Return an independent clone of the object. A failing clone is reported
	 * as a runtime exception.
	 *
	 * @return an independent clone of the receiver object
	 */
	public final synchronized ByteTree copy() {
		try {
			ByteTree object = (ByteTree) super.clone();
			object.root = root.copy();
			return object;
		} catch (CloneNotSupportedException e) {
			throw new BaseRuntimeException(e);
		}
	}

	/**
	 * Write a full image of the object to a byte buffer.
	 *
	 * @param data the byte buffer to write to
	 */
	public final void write(ByteBuffer data) {
		root.write(data);
    }

	public final void writeTo(ByteBuffer data) {
		write(data);
	}

	/**
	 * Parse a tree from the given raw form.
	 *
	 * @param data the data to parse
	 * @return a tree parsed from the image
	 */
	public static synchronized ByteTree read(ByteBuffer data) {
		// Static synchronized, so it locks the class rather than a tree.
		return new ByteTree(data);
	}

	/**
	 * Returns the type code of the given element, or 0 if it is not a child.
	 */
	public final synchronized byte getValue(ElementKey key) {
		// An absent child and a child with type code 0 both give 0.
		int offset = root.indexOf(key);
		return (offset == -1) ? 0 : root.keyAt(offset);
	}

	/**
	 * Replace a child with some other value of the same type code. The flags
	 * of the child are kept.
	 *
	 * @param oldKey the child to replace
	 * @param newKey the new value
	 */
	public final void replaceChild(ElementKey oldKey, ElementKey newKey) {
		// The child must be present; an index of -1 would make replaceAt fail with an array index
		// exception.
		assert oldKey.getTypeCode() == newKey.getTypeCode();
		int id = root.indexOf(oldKey);
		root.replaceAt(id, newKey);
	}

	/**
	 * Set the flag of the given child without removing it.
	 *
	 * @param child the child to mark
	 */
	public final void markChild(ElementKey child) {
		root.markChild(child);
	}

	/**
	 * Check if the given child is present and marked with the flag.
	 *
	 * @param child the child to check
	 * @return true if the child is present and marked
	 */
	public final boolean isMarked(ElementKey child) {
		int index = root.indexOf(child);
		return index >= 0 && isMarkedAt(index);
	}

	final ElementKey childAt(int key) {
		return root.childAt(key);
	}

	/** @see {@link Object#equals(Object)} */
	public boolean equals(Object object) {
		// Only a ByteTree can be equal. Both lists include flagged children.
		if (!(object instanceof ByteTree))
			return false;
		return ((ByteTree) object).childList().equals(childList());
	}

	public final boolean isCompatibleWith(ByteTree root) {
		assert root != null;
		assert root.root != null;
		// The check is symmetric, so argument order does not matter.
		return root.root.isCompatibleWith(this.root);
	}

	public int hashCode() {
		return childList().hashCode();
	}

	private void extractFlagged(ArrayList<ElementKey> ok,
								ArrayList<Byte> flags) {
		for (int n = 0; n < root.size(); n++) {
			ElementKey key = root.childAt(n);
			if (key.isTypeK()) {
				ok.add(key);
				flags.add(root.valueAt(n));
				// The slot is nulled rather than removed, so indexes stay stable during the loop;
				// compact then drops exactly ok.size() empty slots.
				root.clearAt(n);
			}
		}
		root.compact(ok.size());
	}

	/**
	 * Move the children of type K to the front, sorted along with the given
	 * collation keys.
	 *
	 * @param keys the collation keys to sort by
	 */
	public final void addKeys(CollationKey[] keys) {
		ArrayList<ElementKey> ok = new ArrayList<ElementKey>();
		ArrayList<Byte> flags = new ArrayList<Byte>();
		extractFlagged(ok, flags);
		ElementKey[] okArr = ok.toArray(new ElementKey[ok.size()]);
		Byte[] valArr = flags.toArray(new Byte[flags.size()]);
		// Keys, elements and flags are passed as parallel rows, so keys should hold one collation
		// key per extracted child, in extraction order.
		ArrayUtils.sortRows(new Object[][]{keys, okArr, valArr});
		// Leaves the sorted K children in front of the remaining ones and marks the array sorted.
		root.addAll(okArr, valArr);
	}

	/**
	 * Returns the number of children in this list. Note that some methods on
	 * this list may return fewer elements.
	 *
	 * @return the size of this list
	 */
	public final int size() {
		return root.size();
	}

	/**
	 * Report if the tree is consistent or not.
	 *
	 * @return true if no unflagged child is of type K
	 */
	public final boolean isValid() {
		return root.isConsistent();
	}

	/**
	 * Determine whether the children are sorted or not.
	 *
	 * @return true if the elements are sorted, false otherwise
	 */
	public final boolean isSorted() {
		return root.isSorted();
	}

	/**
	 * Return a flag value of a random index position. Note that this is only
	 * reliable if you use sequential access within a synchronized block.
	 *
	 * @param index an index position in the collection
	 * @return true if the index is marked with the key flag, false otherwise
	 */
	public final boolean isMarkedAt(int index) {
		return root.isMarkedAt(index);
	}

	@Override
	public String toString() {
		return root.toString();

	}

	/** Throws the given throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so a checked exception escapes undeclared; the return type only lets
		// callers write throw.
		throw (T) thrown;
	}
}
