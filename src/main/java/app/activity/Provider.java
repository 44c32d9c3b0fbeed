package app.activity;

import app.access.KeyPair;
import app.entity.Element;

/**
 * A source that hands out an element by its key without a request to the server.
 */
public interface Provider {
	Element resolve(KeyPair key);
}
