/*
 * Holds, in final fields, an element's key pair, an optional Element, a data object and a state
 * from app.access.ElementEvent. The key-pair constructor is for failures: it requires an
 * ElementException as data, leaves the item null and accepts only DELETED or ERROR. The Element
 * constructor reads the pair from the item.
 */
package events2;


import app.access.KeyPair;

import app.entity.Element;

import app.entity2.SecureElement;

import errors.ElementException;

public final class ElementEvent
{
	private final KeyPair keyPair;
	private final Element item;
	private final Object data;
	private final app.access.ElementEvent state;

	public ElementEvent(KeyPair keyPair, ElementException data, app.access.ElementEvent type) {
		assert data != null;
		assert type == app.access.ElementEvent.DELETED || type == app.access.ElementEvent.ERROR;
		this.keyPair = keyPair;
		this.item = null;
		this.data = data;
		this.state = type;
	}

	public ElementEvent(Element item, Object data, app.access.ElementEvent type) {
		this.keyPair = item.hasKeyId();
		// An unreadable item is accepted only when it is a SecureElement or the state is ERROR.
		assert (item.canRead() || item instanceof SecureElement || type == app.access.ElementEvent.ERROR) :
			item + " is not readable and not an instance of UserElement and the type (" + type + ") is not an " +
			app.access.ElementEvent.ERROR;
		this.item = item;
		this.data = data;
		this.state = type;
	}

	public final KeyPair getElementId() {
		return keyPair;
	}

	public final Element getItem() {
		return item;
	}

	public final Object getData() {
		return data;
	}

	public final app.access.ElementEvent getState() {
		return state;
	}

	@Override
	public final String toString() {
		return keyPair + ", " + item + "\t" + data + "\t" + state;
	}
}
