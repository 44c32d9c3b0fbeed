/*
 * A ContentRef passed a fixed zero as its last constructor value that reports itself as not
 * inline; it backs the shared empty node.
 */
package app.entity2;

import app.access.ElementKey;
import app.security.SymmetricKey;
import store.content.Content;

final class EmptyFolder extends ContentRef {

    EmptyFolder(Content content, SymmetricKey childKey, ElementKey ref, ElementKey lastModified) {
        super(content, childKey, ref, lastModified, 0L);
    }

    @Override
    public final boolean isInline() {
        return false;
    }
}
