/*
 * Told after a stamp for an owner-element pair is stored or removed.
 */
package app.stamp;

import app.access.KeyPair;

public interface StampSink {

	void onStampStored(KeyPair key);
}
