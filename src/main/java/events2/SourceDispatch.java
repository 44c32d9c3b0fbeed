/*
 * Runnable that builds an event from a MetaRequest when it runs, so the build happens on the
 * manager's worker. It then delivers the event in the same order as ManagerDispatch, and delivers
 * nothing when the result is null.
 */
package events2;

import app.meta.impl.MetaRequest;

import clearance2.GroupRoom;

final class SourceDispatch implements Runnable
{
	final EventManager manager;
	private final MetaRequest source;

	SourceDispatch(EventManager manager, MetaRequest source)
	{
		this.manager = manager;
		this.source = source;
	}

	@Override
	public final void run() {
		ElementEvent event = source.buildResult();
		if(event != null) {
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
}
