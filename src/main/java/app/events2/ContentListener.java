/*
 * Callbacks for a part becoming ready with its size, and completing.
 */
package app.events2;

import hashing.Hash160;

public interface ContentListener {
    void onPartReady(PartsListener listener, Hash160 hash, long size);

    void onPartComplete(FlagsListener listener, Hash160 hash);
}
