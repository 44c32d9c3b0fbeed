/*
 * Ways to publish element events: by key pair, by element, or as a prepared event.
 */
package events2;


import app.access.KeyPair;

import app.entity.Element;

public interface EventSink
{
	void publishById(KeyPair id, app.access.ElementEvent s);

	void publish(Element i, app.access.ElementEvent s);

	void dispatchAsync(ElementEvent e);
}
