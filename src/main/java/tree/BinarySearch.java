package tree;

import app.access.ElementKey;
import app.access.FileName;
import errors.ElementException;
import app.stamp.ElementStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Implements binary search within a sorted byte tree. The child in the middle
 * of the current range is probed; depending on the comparison of its key with
 * the searched key, the range is halved upwards or downwards. On a match the
 * search continues with a sibling walker.
 * <p>
 * <p><code>This object is NOT synchronized.</code>
 */
public class BinarySearch implements ChildSource, ChildIndex {



	/** Two indexes marking a range of elements to be searched. */
	private int low, high;
	/** The current midpoint of the scope. */
	private int mid;
	/** An ordered array of stamps used to keep track of the movements. */
	private final ArrayList<ElementStamp> history;
	/** The snapshot of the tree used to walk directly to discover hits. */
	private final ByteTree tree;
	/** The key set being searched. */
	private final KeyFilter path;
	/** The currently used walker, if drilled down to sibling level. */
	private SiblingWalker subSearch;

	private static final Logger log = LoggerFactory.getLogger(BinarySearch.class);

	/**
	 * Create an instance of a binary search.
	 *
	 * @param list   the sorted tree object to be searched
	 * @param filter the filter holding the key being searched for
	 */
	public BinarySearch(ByteTree list, KeyFilter filter) {
		assert list.isSorted();
		history = new ArrayList<ElementStamp>();
		// The search walks a private copy, so every insert or remove on the content tree must be
		// repeated on this copy to keep indexes aligned.
		tree = list.copy();
		// High is exclusive and counts only the children returned by allChildren, not every child
		// of the tree.
		high = list.allChildren().size();
		low = 0;
		mid = 0;
		this.path = filter;
	}

	/**
	 * Create a collection containing the mid-most element of the currently
	 * configured scope. A subsequent change event should follow, that tells us
	 * about the result of our probe in a subsequent step unless already at a
	 * leaf.
	 *
	 * @return a collection containing a single element to be fetched, or null
	 * if the search is at leaf
	 */
	@Override
	public final Collection<ElementKey> beginPaging() {
		// Midpoint of the half-open range; for example, low 0 and high 7 probe index 3. Once low
		// reaches high the range is empty and null ends the paging.
		mid = (low + high) / 2;
		return (low >= high) ? null : Collections.singleton(tree.childAt(mid));
	}

	/** {@inheritDoc} */
	@Override
	public final Collection<ElementKey> onEvent(ChangeEvent change) {
		history.add(new ElementStamp(change.getOwner(), change.getType()));
		Collection<ElementKey> list;
		if (subSearch == null) {
			int i = path.key.compareKeys(change.getName());
			if (i == 0) {
				assert path.key.equals(change.getName()) :
						path.key + ", " + change.getName();
				// On a match the rest of the search is handed to a sibling walker starting at mid;
				// later events go to it and the range is no longer narrowed.
				subSearch = new SiblingWalker(tree, path, mid, change.getOwner());
				list = subSearch.advance(change);
			} else {
				// A positive comparison places the searched key after the probed child, so low
				// moves past mid; otherwise mid becomes the exclusive upper bound.
				if (i > 0)
					low = mid + 1;
				else
					high = mid;
				list = beginPaging();
			}
		} else {
			list = subSearch.advance(change);
		}
		return list;
	}

	/** {@inheritDoc} */
	@Override
	public final ElementKey findFirst(ByteTree contentTree) {
		assert contentTree.isSorted();
		assert contentTree == tree || contentTree.isCompatibleWith(tree);
		ElementKey key = (subSearch == null) ? null : subSearch.getCurrent();
		assert key == null || contentTree.getValue(key) == key.getTypeCode();
		return key;
	}

	/** {@inheritDoc} */
	@Override
	public final ElementKey findChild(ByteTree contentTree, FileName name) {
		assert path.key.equals(name);
		return findFirst(contentTree);
	}

	/** {@inheritDoc} */
	@Override
	public final void insertChild(ByteTree contentTree, FileName key,
								  ElementKey value) {
		assert contentTree.isSorted();
		assert path.key.equals(key);
		assert contentTree.isCompatibleWith(tree);
		// The new child takes the last probed position in both trees, so they stay index-aligned.
		contentTree.insertChild(value, mid);
		// Dont forget to update our tree snapshot of the content as well to
		// reflect the modification
		tree.insertChild(value, mid);
	}

	/**
	 * Remove a child from the content tree. Each of the mid-point and the bounds
	 * of the search scope that lies after the child is moved down as well.
	 *
	 * @param contentTree the content tree to remove a value from
	 * @param value       the value to remove
	 */
	@Override
	public final void removeChild(ByteTree contentTree, ElementKey value) {
		assert contentTree.isSorted();
		assert contentTree.isCompatibleWith(tree);
		int n = contentTree.indexOf(value);
		contentTree.removeChild(value);
		// Dont forget to update our tree snapshot of the content as well to
		// reflect the modification
		tree.removeChild(value);
		// Removing a child before mid, low or high shifts that child down; for example, removing
		// index 1 while mid is 4 leaves it at index 3.
		if (n < mid)
			mid--;
		if (n < low)
			low--;
		if (n < high)
			high--;
	}

	/** {@inheritDoc} */
	@Override
	public final void moveChild(ByteTree contentTree, ElementKey oldValue,
						  ElementKey newValue) {
		// Replace the element both in the content tree and in the snapshot
		contentTree.replaceChild(oldValue, newValue);
		tree.replaceChild(oldValue, newValue);
	}

	/** {@inheritDoc} */
	@Override
	public final Collection<ElementKey> onKey(ElementException noKey) {
		// A missing key ends the search; null means nothing more is fetched.
		log.warn("Binary search could not be completed", noKey);
		return null;
	}

	@Override
	public String toString() {
		return "Binary search of depth " + history.size();
	}

}
