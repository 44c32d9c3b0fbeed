/*
 * Runnable that delivers one prepared event to the manager's secondary and tertiary callbacks,
 * then the element handler for GroupRoom items, then the primary callback. Any of these that is
 * null is skipped.
 */
package events2;

import clearance2.GroupRoom;

final class ManagerDispatch implements Runnable
{
	final EventManager manager;
	private final ElementEvent event;

	ManagerDispatch(EventManager manager, ElementEvent event)
	{
		this.manager = manager;
		this.event = event;
	}

	@Override
	public final void run() {
		if(manager.secondaryCallback != null)
			manager.secondaryCallback.onEvent(event);
		if(manager.tertiaryCallback  != null)
			manager.tertiaryCallback.onEvent(event);
		if(event.getItem() instanceof GroupRoom && manager.elementHandler != null)
			manager.elementHandler.handle(event);
		if(manager.primaryCallback   != null)
			manager.primaryCallback.onEvent(event);
	}
}
