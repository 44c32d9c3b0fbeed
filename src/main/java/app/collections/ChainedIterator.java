/*
 * Walks the parts of a ChainedCollection in order, skipping elements in its removed set. It works
 * one element ahead: advance stores the next visible element or clears hasMore at the end. next
 * throws ConcurrentModificationException if the owner's modCount differs from the value captured
 * when the iterator was made.
 */
package app.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class ChainedIterator implements Iterator {
	final int expectedMod;
	int partIndex;
	Iterator inner;
	Object next;
	boolean hasMore;
	final ChainedCollection owner;

	ChainedIterator(ChainedCollection owner) {
		this.owner = owner;
		inner = null;
		next = null;
		this.expectedMod = owner.modCount;
		partIndex = 0;
		// Starting from an empty iterator makes the first advance move straight on to part 0.
		inner = Collections.emptySet().iterator();
		hasMore = true;
		advance();
	}

	@Override
	public final boolean hasNext() {
		return hasMore;
	}

	@Override
	public final Object next() {
		if (expectedMod != owner.modCount) {
			throw new ConcurrentModificationException();
		}
		if (!hasMore) {
			throw new NoSuchElementException();
		}
		Object n = next;
		advance();
		return n;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	private void advance() {
		while (true) {
			assert hasMore;
			if (inner.hasNext()) {
				Object n = inner.next();
				boolean removed = owner.removed != null
						&& owner.removed.contains(n);
				if (!removed) {
					next = n;
					return;
				}
			} else {
				if (partIndex < owner.parts.size()) {
					// partIndex always names the next part to open, so it reaches parts.size()
					// when every part is used up.
					inner = ((Collection) owner.parts.get(partIndex++)).iterator();
				} else {
					hasMore = false;
					return;
				}
			}
		}

	}
}
