package events2;

import app.entity.Element;

import errors.ElementException;

public class ElementListenerAdapter implements ElementListener
{
	/**
	 * An update is passed on as an arrival, so a subclass that overrides only elementArrived also
	 * receives updates.
	 */
	@Override public void elementUpdated(Element item) { elementArrived(item); }

	@Override public void errorOccurred(ElementException e) { }

	@Override public void elementArrived(Element item) { }
}
