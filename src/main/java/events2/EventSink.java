package events2;

import app.access.ElementState;

import app.access.KeyPair;

import app.entity.Element;

/**
 * Every entry point here ends in a queued, asynchronous dispatch.
 */
public interface EventSink
{
	void publishById(KeyPair id, ElementState s);

	void publish(Element i, ElementState s);

	void dispatchAsync(ElementEvent e);
}
