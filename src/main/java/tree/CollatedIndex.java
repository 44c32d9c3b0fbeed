/*
 * Keeps one collation key per child of a tree. While paging, batches of up to 500 child keys go
 * out, and onEvent stores each child's name key at that child's position. Later, findChild,
 * insertChild and removeChild first call ensureSorted, which passes the keys to both the caller's
 * tree and the private copy context through addKeys when the caller's tree is not yet sorted, so
 * one index into keys names the same child in both trees.
 */
package tree;

import app.access.ElementKey;
import app.access.FileName;
import java.text.CollationKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import sys.ArrayUtils;

/**
 * Maintains the index for a given byte tree. The index is the collation key
 * for each child.
 */
public class CollatedIndex implements ChildIndex
{
	/**
	 * The array of collation keys.
	 */
	private CollationKey[] keys;
	private List<ElementKey> children;
	private final ByteTree context;
	private int pageStart;

	public CollatedIndex(ByteTree tree)
	{
		context = tree.copy();
	}

	@Override
	public final Collection<ElementKey> beginPaging()
	{
		children = context.allChildren();
		keys = new CollationKey[children.size()];
		pageStart = 0;
		return nextPage();
	}

	private Collection<ElementKey> nextPage()
	{
		List<ElementKey> ret;
		if (pageStart == children.size())
			ret = null;
		else
		{
			int pageEnd = Math.min(children.size(), pageStart + 500);
			ret = children.subList(pageStart, pageEnd);
			pageStart = pageEnd;
		}
		return ret;
	}

	@Override
	public final Collection<ElementKey> onEvent(ChangeEvent event)
	{
		int indexOf = children.indexOf(event.getOwner());

		assert (keys[indexOf] == null);
		keys[indexOf] = event.getName().getCollationKey();

		// Only the event for the last key of the current page asks for more; with 1200 children,
		// the event at index 499 returns children 500 to 999.
		return (indexOf == pageStart - 1) ? nextPage() : null;
	}

	private void ensureSorted(ByteTree tree)
	{
		assert context.isCompatibleWith(tree) : tree + " <-> " + context;
		if (!tree.isSorted())
		{
			context.addKeys(keys.clone());
			tree.addKeys(keys);
			assert (context.isCompatibleWith(tree)) : tree + " <-> " + context;
		}
		children = null;
	}

	public final ElementKey findChild(ByteTree tree, FileName key)
	{
		ensureSorted(tree);
		int ret = Arrays.binarySearch(keys, key.getCollationKey());
		if (ret >= 0)
		{
			// binarySearch may land on any of several equal keys, so step back to the first one,
			// then skip the entries the tree marks and return the first unmarked one.
			while (ret > 0 && keys[ret - 1].equals(key.getCollationKey()))
				--ret;
			assert (keys[ret].equals(key.getCollationKey()));
			while (ret < keys.length && keys[ret].equals(key.getCollationKey()))
			{
				if (tree.isMarkedAt(ret))
					++ret;
				else
					return context.childAt(ret);
			}
		}
		return null;
	}

	public final void insertChild(ByteTree tree, FileName key, ElementKey child)
	{
		ensureSorted(tree);
		int ret = Arrays.binarySearch(keys, key.getCollationKey());
		// A miss returns -(insertion point) - 1, so -3 means insert at index 2; the key and the
		// child go in at the same index, keeping keys aligned with both trees.
		if (ret < 0)
			ret = -ret - 1;
		keys = ArrayUtils.insertAt(keys, key.getCollationKey(), ret, new CollationKey[keys.length + 1]);
		tree.insertChild(child, ret);
		context.insertChild(child, ret);
	}

	public final void removeChild(ByteTree tree, ElementKey child)
	{
		ensureSorted(tree);
		assert (tree.isCompatibleWith(context));
		int ret = tree.indexOf(child);
		tree.removeChild(child);
		context.removeChild(child);
		if (ret < keys.length)
			keys = ArrayUtils.removeAt(keys, ret, new CollationKey[keys.length - 1]);
	}

	@Override public final void moveChild(ByteTree tree, ElementKey oldChild, ElementKey newChild)
	{
		tree.replaceChild(oldChild, newChild);
		context.replaceChild(oldChild, newChild);
	}
}
