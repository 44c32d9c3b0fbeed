/*
 * Inline content around a byte array that still answers false to isInline.
 */
package app.entity2;

import app.security.SymmetricKey;
import store.content.InlineContent;

final class EmptyStream extends InlineContent {

    EmptyStream(SymmetricKey cryptoKey, byte[] data) {
        super(cryptoKey, data);
    }

    @Override
    public final boolean isInline() {
        return false;
    }

}
