/*
 * A future that receives thumbnail availability for a FileContent. Each onFlags call stores the
 * flag as ready and as the result, and tells the owner's node that the thumbnail changed; a final
 * call also reports changed content.
 */
package app.item;

import app.access.ElementEvent;
import app.events2.FlagsListener;
import net.talletra.ResultFuture;

final
class ThumbnailTask extends ResultFuture<Boolean> implements FlagsListener {

    static final boolean assertionsDisabled = !FileContent.class.desiredAssertionStatus();

    final FileContent owner;
    public boolean ready = false;

    ThumbnailTask(FileContent owner) {
        this.owner = owner;
    }

    @Override
    public final void onFlags(boolean isAvailable, boolean isFinal) {
        ready = isAvailable;
        super.setValue(isAvailable);
        if (isFinal) {
            // With assertions on, a final report must say the thumbnail is available.
            if (!assertionsDisabled && !isAvailable) {
                throw new AssertionError(owner.cache);
            }
            owner.node.onContentChanged(owner.cache.getDescriptor());
        }
        owner.node.fireEvent(ElementEvent.THUMBNAIL_CHANGED, null);
    }

}
