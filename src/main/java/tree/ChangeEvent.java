/*
 * Describes one child element reported during paging: its name, deletion flag, timestamps, type
 * and owning key.
 */
package tree;

import app.access.ElementKey;
import app.access.FileName;

/**
 * Information about a child element.
 */
public interface ChangeEvent
{
	public FileName getName();

	public boolean isDeleted();

	public long getCreatedTime();

	public long getModifiedTime();

	public int getType();

	public ElementKey getOwner();
}
