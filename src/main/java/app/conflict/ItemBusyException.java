/*
 * Failure that keeps the busy VersionedEntry in a package-visible field and passes no message to
 * its base class.
 */
package app.conflict;

import app.entity2.VersionedEntry;
import app.fault.FacadeBaseException;

public final class ItemBusyException extends FacadeBaseException
{
	public  ItemBusyException(final VersionedEntry item)
	{
		this.item = item;
	}
	
	VersionedEntry  item;
}
