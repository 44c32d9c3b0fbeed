package events2;

import app.entity.Element;

import errors.ElementException;

public class ElementListenerAdapter implements ElementListener
{
	/**
	 * An update is passed on as a removal, so a subclass that overrides only elementRemoved also
	 * receives updates.
	 */
	@Override public void elementUpdated(Element item) { elementRemoved(item); }

	@Override public void errorOccurred(ElementException e) { }

	@Override public void elementRemoved(Element item) { }
}
