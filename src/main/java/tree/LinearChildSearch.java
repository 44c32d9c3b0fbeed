package tree;

import app.access.ElementKey;
import errors.ElementException;
import java.util.Collection;
import java.util.List;

/**
 * A child source that pages through the children and searches them linearly
 * for the first one matching a filter.
 */
public class LinearChildSearch implements ChildSource
{
	private List<ElementKey> children;
	private ElementKey found;
	/**
	 * Remember which child we are up to.
	 */
	private int pageStart = 0;
	/**
	 * The filter the searched child must match.
	 */
	private KeyFilter filter;

	public LinearChildSearch(ByteTree tree, KeyFilter filter)
	{
		// Snapshot of the children, taken once at construction.
		this.children = tree.allChildren();
		this.filter = filter;
	}

	@Override
	public final Collection<ElementKey> beginPaging()
	{
		return nextPage();
	}

	private Collection<ElementKey> nextPage()
	{
		List<ElementKey> ret;
		if (pageStart == children.size())
			ret = null;
		else
		{
			// Pages hold at most 500 children, the same size as CollatedIndex.
			int pageEnd = Math.min(children.size(), pageStart + 500);
			ret = children.subList(pageStart, pageEnd);
			pageStart = pageEnd;
		}
		return ret;
	}

	@Override
	public final Collection<ElementKey> onEvent(ChangeEvent event)
	{
		// The first match wins; later matches are ignored.
		if (found == null && filter.matches(event))
			found = event.getOwner();

		ElementKey key = event.getOwner();
		assert (key != null);

		// Only the page's last child advances paging, and paging stops once a match is found.
		return (found == null && children.get(pageStart - 1).equals(key)) ? nextPage() : null;
	}

	@Override
	public final ElementKey findFirst(ByteTree tree)
	{
		return found;
	}

	@Override
	public final Collection<ElementKey> onKey(ElementException k)
	{
		// A failed child counts as seen, so an error on the page's last child still advances
		// paging.
		return (found == null && children.get(pageStart - 1).equals(k.getCacheKey())) ? nextPage() : null;
	}

	@Override
	public String toString()
	{
		return "Linear search over " + children.size() + " children";
	}
}
