package tree;

import app.access.ElementKey;
import app.access.FileName;
import java.util.Collection;

/**
 * Interface for children indexes, which are secondary indexes created over
 * the set of children in a ByteTree.
 */
public interface ChildIndex
{
	public Collection<ElementKey> beginPaging();

	public Collection<ElementKey> onEvent(ChangeEvent event);

	/**
	 * Mutators update the given tree along with the index so positions stay aligned.
	 */
	public ElementKey findChild(ByteTree tree, FileName key);

	public void insertChild(ByteTree tree, FileName key, ElementKey child);

	public void removeChild(ByteTree tree, ElementKey child);

	public void moveChild(ByteTree tree, ElementKey oldChild, ElementKey newChild);
}
