/*
 * Walks outward in both directions from a starting index in a tree, one sibling per event. An
 * event whose name equals the filter key sets current if the filter matches. Otherwise, if the
 * event comes from a tracked sibling, that direction advances and the next child is returned, but
 * only a typeK child. A non-typeK child or the tree's edge ends that direction. An event with any
 * other name stops tracking its owner.
 */
package tree;

import app.access.ElementKey;
import java.util.ArrayList;
import java.util.Collection;

class SiblingWalker
{
	private final ByteTree tree;
	private final KeyFilter filter;
	private int forwardIndex;
	private int backIndex;
	private ElementKey forwardSibling;
	private ElementKey backSibling;
	private ElementKey current;

	public SiblingWalker(ByteTree tree, KeyFilter filter, int parentIndex, ElementKey owner)
	{
		this.tree = tree;
		this.filter = filter;
		forwardIndex = parentIndex;
		backIndex = parentIndex;
		forwardSibling = owner;
		backSibling = owner;
	}

	public final Collection<ElementKey> advance(ChangeEvent event)
	{
		ArrayList<ElementKey> ret = null;

		if (filter.key.equals(event.getName()))
		{
			if (filter.matches(event))
				current = event.getOwner();
			else
			{
				ElementKey key = event.getOwner();

				ret = new ArrayList<ElementKey>();
				// backSibling is paired with forwardIndex and forwardSibling with backIndex, so a
				// reply from one sibling moves the walk on its own side.
				if (backSibling != null && backSibling.equals(key))
				{
					++forwardIndex;
					if (forwardIndex < tree.size())
					{
						ElementKey child = tree.childAt(forwardIndex);
						if (child.isTypeK())
						{
							ret.add(child);
							backSibling = child;
						}
						else
							backSibling = null;
					}
					else
						backSibling = null;
				}

				if (forwardSibling != null && forwardSibling.equals(key))
				{
					if (backIndex > 0)
					{
						--backIndex;
						ElementKey child = tree.childAt(backIndex);
						if (child.isTypeK())
						{
							ret.add(child);
							forwardSibling = child;
						}
						else
							forwardSibling = null;
					}
					else
						forwardSibling = null;
				}
			}
		}
		else
		{
			if (forwardSibling != null && forwardSibling.equals(event.getOwner()))
				forwardSibling = null;
			if (backSibling != null && backSibling.equals(event.getOwner()))
				backSibling = null;
		}

		return ret;
	}

	public final ElementKey getCurrent()
	{
		return current;
	}
}
