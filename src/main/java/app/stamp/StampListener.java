/*
 * Told when the stamp of an element link, or of a whole owner, changes.
 */
package app.stamp;

import app.access.KeyPair;

public interface StampListener {

	void onStampChanged(KeyPair key);
}
