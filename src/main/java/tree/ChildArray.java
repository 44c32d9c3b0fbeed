package tree;

import app.access.ElementKey;
import app.access.FlaggedElementKey;
import protocol.BaseRuntimeException;
import app.codec2.Serializer;
import sys.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The children of a byte tree, each stored together with a flag byte. Every
 * modification replaces the array of children and increments the
 * modification count.
 */
class ChildArray implements Cloneable {

	/**
	 * Add, insert, remove, compact and addAll install a new array and raise modCount; replaceAt,
	 * markChild and clearAt write into the current array.
	 */
	private FlaggedElementKey[] children;
	private int modCount;
	private boolean sorted;

	@Override
	public Object clone() {
		return copy();
	}

	public ChildArray() {
		children = new FlaggedElementKey[0];
		modCount = 0;
		sorted = true;
	}

	private static final Logger log = LoggerFactory.getLogger(ChildArray.class);

	public ChildArray(ByteBuffer buff) {
		modCount = 0;
		// Format byte: 3, 5 and 7 carry one flag byte per child, 1 and 2 carry flag bytes that are
		// skipped, and 4, 6 and 8 carry none. Only 7 and 8 mean sorted.
		byte b = buff.get();
		int size = Serializer.readLength(buff);
		byte[] flags = null;
		if ((b == 3) || (b == 7) || (b == 5)) {
			flags = new byte[size];
			buff.get(flags);
		} else if ((b == 1) || (b == 2)) {
			// Skip one byte per child
			((Buffer) buff).position(buff.position() + size);
		} else {
			assert (b == 4) || (b == 8) || (b == 6);

		}
		sorted = (b == 7) || (b == 8);
		children = new FlaggedElementKey[size];
		// Read the elements
		for (int c = 0; c < children.length; c++) {
			// Without a flag array each flag is zero
			ElementKey key = ElementKey.read(buff);
			byte flag = (flags != null) ? flags[c] : 0;
			children[c] = new FlaggedElementKey(key, flag);
		}
		// In sorted form the type K children must form a leading block; no K child may follow the
		// first non-K one.
		if (sorted) {
			int c = firstUnflaggedIndex();
			while (c < children.length) {
				assert !children[c].isTypeK() :
						c + ", " + this;
				c++;
			}
		}
	}

	/**
	 * Returns the modification count of this collection. The modification
	 * count is used for detection of concurrent modifications to the tree.
	 *
	 * @return the number of modifications to this collection
	 */
	final int getModCount() {
		return modCount;
	}

	/**
	 * Check if the collection contains a given element. Performs a linear
	 * search through the child elements and compares their keys.
	 *
	 * @param element the element to check
	 * @return the index if found, or -1
	 */
	public final int indexOf(ElementKey element) {
		// Iterates a local reference, so an array swapped in by another thread does not change the
		// length mid-loop.
		FlaggedElementKey[] snap = children;
		final int n = snap.length;
		for (int i = 0; i < n; i++) {
			final FlaggedElementKey query = snap[i];
			if (query.equals(element))
				return i;
		}
		return -1;
	}

	final FlaggedElementKey[] getChildren() {
		return children;
	}

	/**
	 * Get the child at the given offset.
	 *
	 * @param index position of the element
	 * @return an element key
	 */
	public final ElementKey childAt(int index) {
		return children[index];
	}

	/**
	 * Return the type code of the element at the given offset.
	 *
	 * @param index position of the element
	 * @return the type code of the element
	 */
	public final byte keyAt(int index) {
		return children[index].getTypeCode();
	}

	/**
	 * Find the first element with the given type code.
	 *
	 * @param value some value
	 * @return the integer offset of the first matching flagged element key, or
	 * -1
	 */
	public final int indexOfKey(byte value) {
		FlaggedElementKey[] snap = children;
		int len = snap.length;
		for (int n = 0; n < len; n++) {
			if (snap[n].getTypeCode() == value)
				return n;
		}
		return -1;
	}

	/**
	 * Find the offset of the first element that has the given type code.
	 *
	 * @param code the code of the element to search for
	 * @return index of the first matching element or -1
	 */
	public final int firstIndexOfKey(byte code) {
		FlaggedElementKey[] snap = children;
		int len = snap.length;
		for (int n = 0; n < len; n++) {
			if (snap[n].getTypeCode() == code)
				return n;
		}
		return -1;

	}

	/**
	 * Add a child to the collection of children.
	 *
	 * @param child the child element to add
	 */
	final synchronized void addChild(ElementKey child) {
		assert child != null;
		// A duplicate is logged and ignored; modCount stays unchanged.
		if (indexOf(child) != -1) {
			log.warn("Tried to add already existing child {} to {}", child, this);
		} else {
			// Only non-K children are appended, keeping any leading K block intact.
			assert !child.isTypeK();
			children = ArrayUtils.insertAt(children,
					new FlaggedElementKey(child, (byte) 0),
					children.length,
					new FlaggedElementKey[children.length + 1]);
			modCount++;
		}
	}

	/**
	 * Inserts an element at the given offset.
	 *
	 * @param elm   an element to insert
	 * @param index the position of the element
	 */
	final void insertAt(ElementKey elm, int index) {
		// No duplicate check or lock here; the caller must ensure the element is absent.
		children = ArrayUtils.insertAt(children,
				new FlaggedElementKey(elm, (byte) 0),
				index, new FlaggedElementKey[children.length + 1]);
		modCount++;
	}

	/**
	 * Remove a list of children from the collection of children.
	 *
	 * @param old a set of elements to remove
	 * @return the number of removed elements with a non-zero type code
	 */
	final synchronized int countPresent(ElementKey... old) {
		int present = 0;
		if (old != null) {
			for (ElementKey key : old) {
				// Counts removed children with a non-zero type code; a child that is not found
				// returns 0 and is not counted.
				if (removeChild(key) != 0)
					present++;
			}
		}
		return present;
	}

	/**
	 * Remove a child from the collection of children. This method removes nodes
	 * from the array, unlike the markChild() method.
	 *
	 * @param old a basic filesystem element
	 * @return the byte value of the key that was removed, or 0 if not found
	 */
	final synchronized byte removeChild(ElementKey old) {
		byte removed = 0;
		for (int n = 0, len = children.length; n < len; n++) {
			if (children[n].equals(old)) {
				removed = children[n].getTypeCode();
				// Copy everything except the removed element into a new array
				FlaggedElementKey[] dest =
						new FlaggedElementKey[children.length - 1];
				ArrayUtils.removeAt(children, n, dest);
				this.children = dest;
				modCount++;
				// Only the first equal entry is removed.
				break;
			}
		}
		return removed;
	}

	/**
	 * Returns the number of elements.
	 *
	 * @return the number of elements in this list
	 */
	final int size() {
		return children.length;
	}

	/**
	 * Make a copy of this object. The copy gets its own copy of the children
	 * array.
	 *
	 * @return an independent copy
	 */
	public final ChildArray copy() {
		try {
			ChildArray child = (ChildArray) super.clone();
			// Clone copies the fields, including modCount and sorted; only the array is
			// duplicated, while the keys are shared.
			child.children = children.clone();
			return child;
		} catch (CloneNotSupportedException e) {
			throw new BaseRuntimeException(e);
		}
	}

	/**
	 * Write a full image of the object to a byte buffer: the type byte, the
	 * number of children, the flag bytes and finally the elements.
	 *
	 * @param buff the byte buffer to write to
	 */
	public final synchronized void write(ByteBuffer buff) {
		// Always writes a form that carries flags, so reading the image back keeps them.
		buff.put((sorted) ? (byte) 7 : (byte) 3);
		Serializer.writeLength(children.length, buff);
		byte[] flags = new byte[children.length];
		// Create the flag array before everything
		for (int n = 0; n < children.length; n++) {
			flags[n] = children[n].getExtraFlags();
		}
		buff.put(flags);
		// Finally, dump/encode the elements and return
		for (FlaggedElementKey q : children)
			q.write(buff);
	}

	final FlaggedElementKey replaceAt(int index, ElementKey value) {
		FlaggedElementKey former = children[index];
		// Keeps the flags of the replaced entry; a slot cleared by clearAt gets 0.
		byte def = (former == null) ? 0 : former.getExtraFlags();
		children[index] = new FlaggedElementKey(value, def);
		modCount++;
		return former;
	}

	/**
	 * Return a flag value of a random index position. Note that this is only
	 * reliable if you use sequential access within a synchronized block.
	 *
	 * @param index an index position in the collection
	 * @return true if the index is marked with the key flag, false otherwise
	 */
	public final boolean isMarkedAt(int index) {
		return children[index].isFlagSet();
	}

	/**
	 * Mark the given node with flag 1 but do not remove it from the collection
	 * of children.
	 *
	 * @param old to mark
	 */
	final void markChild(ElementKey old) {
		int id = indexOf(old);
		assert id != -1 : old + ", " + isConsistent();
		// Flag 1 is set in place without raising modCount, so existing ChildList views do not
		// throw.
		children[id] = new FlaggedElementKey(children[id], (byte) 1);
	}

	/**
	 * Set the content of the given offset to null. This must be followed by a
	 * compaction phase.
	 *
	 * @param n the offset to clear
	 */
	final void clearAt(int n) {
		children[n] = null;
	}

	final void compact(int offset) {
		// The offset is the number of cleared slots; for example, 5 children with 2 cleared give
		// an array of 3.
		FlaggedElementKey[] dest = new FlaggedElementKey[children.length - offset];
		int m = 0;
		int len = children.length;
		for (int n = 0; n < len; n++) {
			if (children[n] != null) {
				dest[m++] = children[n];
			}
		}
		children = dest;
		modCount++;
	}

	final void addAll(ElementKey[] key, Byte[] value) {
		FlaggedElementKey[] dest = new FlaggedElementKey[key.length];
		for (int n = 0; n < key.length; n++) {
			dest[n] = new FlaggedElementKey(key[n], value[n]);
		}
		// The new entries go in front of the existing children.
		children = ArrayUtils.concat(dest, this.children,
				new FlaggedElementKey[key.length + children.length]);
		sorted = true;
		modCount++;
	}

	/**
	 * Return the value of the flag at a given offset. The general recommended
	 * usage pattern is to extract the flag within a synchronized block.
	 *
	 * @param index the index to check
	 * @return the byte value of the flag at the given offset
	 */
	public final byte valueAt(int index) {
		return children[index].getExtraFlags();
	}

	/**
	 * Compares the elements of this child with elements of another child.
	 * Elements at the same position must be equal where one of them is of
	 * type K, and elements beyond the common length must not be of type K.
	 *
	 * @param object the node to test against
	 * @return true if these nodes are compatible
	 */
	public final boolean isCompatibleWith(ChildArray object) {
		boolean compatible = true;
		int len = Math.min(children.length, object.children.length);
		for (int n = 0; n < len; n++) {
			ElementKey k1 = children[n];
			ElementKey k2 = object.children[n];
			// Children at the same position are compatible if they are equal or neither is of type
			// K.
			compatible = (k1.equals(k2)) || !k1.isTypeK() && !k2.isTypeK();
			if (!compatible)
				break;
		}
		for (int n = len; compatible && (n < children.length); n++)
			compatible = !children[n].isTypeK();
		for (int n = len; compatible && (n < object.children.length); n++)
			compatible = !object.children[n].isTypeK();
		return compatible;
	}

	/**
	 * Validate that the tree is consistent, that is, no element without the
	 * flag set is of type K.
	 *
	 * @return true if the structure is consistent, false otherwise
	 */
	final boolean isConsistent() {
		for (FlaggedElementKey key : children) {
			if (!key.isFlagSet() && key.isTypeK())
				return false;
		}
		return true;
	}

	/**
	 * Return the index of the first node that is not of type K. This is used
	 * by the consistency check for sorting.
	 *
	 * @return the index of the first such node, or size()
	 */
	private int firstUnflaggedIndex() {
		for (int c = 0; c < children.length; c++) {
			if (!children[c].isTypeK())
				return c;
		}
		return children.length;
	}

	/**
	 * Check if the elements are sorted.
	 *
	 * @return true if the elements are sorted
	 */
	public final boolean isSorted() {
		return sorted;
	}

	/**
	 * Lists the children, at most 26 of them.
	 */
	@Override
	public String toString() {
		String s = children.length + " children: ";
		for (int n = 0; n < children.length; n++) {
			if (n > 25) {
				s += ".....";
				break;
			}
			s += children[n] + ", ";
		}
		// Drops the trailing ", " or the last two dots. An empty array gives "0 children".
		return s.substring(0, s.length() - 2);
	}

}
