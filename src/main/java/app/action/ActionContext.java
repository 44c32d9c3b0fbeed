/*
 * Permission checks an action uses to decide whether its watching user may see it, plus that
 * user's own key.
 */
package app.action;

import app.access.ElementKey;

public interface ActionContext
{
	boolean canUseAll(ElementKey[] subjects) throws WatchException, InterruptedException;

	boolean canRead(ElementKey item);
	
	boolean canWrite(ElementKey item);
	
	boolean canAccess(ElementKey item) throws WatchException, InterruptedException;

	ElementKey getUser();
}
