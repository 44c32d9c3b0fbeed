/*
 * Contract for a paged child source: beginPaging yields the first batch, later callbacks may yield
 * more, and findFirst reports the result.
 */
package tree;

import app.access.ElementKey;
import errors.ElementException;
import java.util.Collection;

/**
 * Interface for sources of folder children.
 */
public interface ChildSource
{
	Collection<ElementKey> beginPaging();

	Collection<ElementKey> onEvent(ChangeEvent event);

	ElementKey findFirst(ByteTree tree);

	Collection<ElementKey> onKey(ElementException k);
}
