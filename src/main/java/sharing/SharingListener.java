package sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.codec2.IndexPair;
import app.security.SymmetricKey;
import clearance.ClimbListener;

/** A listener for a specific element which receives notifications for sharing events. */
public final class SharingListener extends Propagator {

    ClearanceList source;
    /**
     * owner may be null, and then climb completion is not reported.
     */
    private NodeCallback owner;
    private NodeSharingState delegate;
    final IndexPair<ClearanceEntry, KeyedChild> cache;

    /**
     * Creates a sharing listener.
     *
     * @param source The source whose owner key is reported after a climb.
     * @param cache The cache of clearance entries and children.
     * @param delegate Receives the propagated sharing events.
     * @param owner Notified of the source's owner key when a climb finishes.
     */
    public SharingListener(
            ClearanceList source,
            IndexPair<ClearanceEntry, KeyedChild> cache,
            NodeSharingState delegate,
            NodeCallback owner) {
        this.source = source;
        this.cache = cache;
        this.delegate = delegate;
        this.owner = owner;
    }

    /**
     * node is passed first and subject third, and root is not forwarded.
     */
    @Override
    public final void climbTo(ElementKey subject, KeyPair defKey, ElementKey root, ElementKey node, SymmetricKey address) {
        delegate.grant(node, defKey, subject, address);
    }

    @Override
    public final void onClimbFinished(ClimbListener listener) {
        // The owner key is read from source when the climb finishes, not when the listener is
        // created.
        if (null != owner) {
            owner.complete(source.getOwner());
        }
    }
}
