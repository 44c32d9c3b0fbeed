/*
 * Runs queued tasks on a QueueWorker named Event Manager, casting each task to Runnable. publish
 * and dispatchAsync queue a ManagerDispatch that holds a ready event. postEvent queues a
 * SourceDispatch, so the MetaRequest builds its event on the worker. Both tasks read the callbacks
 * and handler when they run, so a setter call also affects events already queued.
 */
package events2;


import app.access.KeyPair;

import app.entity.Element;

import app.meta.api.MetaProvider;

import app.meta.impl.MetaRequest;

import errors.ElementException;

import sys.QueueWorker;

public class EventManager extends QueueWorker implements EventSink
{
	EventCallback primaryCallback, secondaryCallback, tertiaryCallback;
	ElementEventHandler elementHandler;
	private MetaProvider cache;

	@Override
	protected final void process(Object r) {
		((Runnable)r).run();
	}

	public EventManager(MetaProvider cache) {
		super("Event Manager");
		this.cache = cache;
	}

	public final void setPrimaryCallback(EventCallback cb)   { this.primaryCallback = cb; }

	public final void setTertiaryCallback(EventCallback cb)  { this.tertiaryCallback = cb; }

	public final void setSecondaryCallback(EventCallback cb)  { this.secondaryCallback = cb; }

	public final void setElementHandler(ElementEventHandler h) {
		// Only one handler may be set; addHandler also goes through here, so a second call fails
		// the assertion.
		assert elementHandler == null;
		this.elementHandler = h;
	}

	@Override
	public final void publishById(KeyPair id, app.access.ElementEvent s) {
		try {
			Element i = cache.getMeta(id);
			// Unreadable elements are dropped and a failed lookup is ignored, so publishById may
			// publish nothing.
			if(i.canRead())
				publish(i, s);
		} catch(ElementException ignored) { }
	}

	@Override
	public final void publish(Element i, app.access.ElementEvent s) {
		dispatchAsync(new ElementEvent(i, null, s));
	}

	@Override
	public final void dispatchAsync(ElementEvent event) {
		// A null event is dropped rather than queued.
		if(event != null)
			submit(new ManagerDispatch(this, event));
	}

	public final void postEvent(final MetaRequest source) {
		submit(new SourceDispatch(this, source));
	}

	public final void drainQueue() {
		super.shutdown();
	}

	public final void addHandler(ElementEventHandler h) {
		setElementHandler(h);
	}

	/** Stops the dispatch thread. */
	public final void dispose() {
		shutdown();
	}
}
