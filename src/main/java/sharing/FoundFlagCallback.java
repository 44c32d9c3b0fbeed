/*
 * Sink that sets found[0] when handed the BLANK pair; any other pair leaves the flag untouched.
 */
package sharing;

import app.access.KeyPair;
import sys.Sink;

final class FoundFlagCallback implements Sink {
	
	private final boolean[] found;

	FoundFlagCallback(boolean[] found) {
	this.found = found;
	}

	@Override
	public final void accept(Object x0) {
		KeyPair rights = (KeyPair) x0;
		if (rights.equals(KeyPair.BLANK)) found[0] = true;
	}
}
