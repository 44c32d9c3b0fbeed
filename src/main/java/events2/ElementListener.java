package events2;

import app.entity.Element;

import errors.ElementException;

/**
 * Receives element changes and errors; ElementListenerAdapter supplies empty defaults.
 */
public interface ElementListener
{
	void elementUpdated(Element item);
	void errorOccurred(ElementException e);
	void elementRemoved(Element item);
}
