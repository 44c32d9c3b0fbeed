/*
 * Matches change events that are not deleted and whose name equals the stored key.
 */
package tree;

import app.access.FileName;

public class KeyFilter
{
	public FileName key;

	public KeyFilter(FileName key)
	{
		this.key = key;
	}

	public boolean matches(ChangeEvent event)
	{
		return (!event.isDeleted() && event.getName().equals(key));
	}
}
