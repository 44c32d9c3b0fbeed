package app.resources;

import protocol.IllegalOperationException;

import java.util.Enumeration;
import java.util.ResourceBundle;

/** Bundle that returns each key as its own value. */
public final class KeyEchoBundle extends ResourceBundle {

	@Override
	public final Enumeration<String> getKeys() {
		// Keys cannot be listed, because any key is answered.
		throw new IllegalOperationException();
	}
	@Override
	protected final Object handleGetObject(String key) {
		// Every key is returned as its own value, so getString on this bundle finds every key.
		return key;
	}
}
