/*
 * Listener for element updates, arrivals and errors; the default onLoaded and onError forward to
 * elementUpdated and errorOccurred.
 */
package events2;

import app.entity.Element;

import errors.ElementException;

public interface ElementListener
{
	void elementUpdated(Element item);
	void errorOccurred(ElementException e);
	void elementArrived(Element item);

	/** A loaded element is reported as updated. */
	default void onLoaded(Element item) {
		elementUpdated(item);
	}

	default void onError(ElementException e) {
		errorOccurred(e);
	}
}
