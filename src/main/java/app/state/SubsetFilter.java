/*
 * Target finder whose first incoming call returns the node it was built with, and every later
 * incoming call returns null. On outgoing calls with filterEnabled set, an element owned by the
 * current node, when that node is not isTypeG, is handled in one of two ways. A LegacyElement
 * stores its legacy id as revision and its success timestamps as ids. Any other element yields its
 * node key as the only target and that key becomes the current node.
 */
package app.state;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.LegacyElement;
import app.lock.rule.TargetFinder;
import codec.ServerClock;
import flags.Flags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class SubsetFilter extends TargetFinder {

    /**
     * Read from Flags.debugTrace when the class loads. The field is public and mutable, so it can
     * be changed at run time.
     */
    public static boolean filterEnabled = Flags.debugTrace;

    private long revision;
    private boolean emitted;
    private ElementKey node;

    private long[] ids;

    public SubsetFilter(ElementKey node) {
        this(node, 0L);
    }

    public SubsetFilter(ElementKey node, long revision) {
        this.node = node;
        this.revision = revision;
        this.emitted = false;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element e, boolean incoming) {

        Collection<ElementKey> targets = null;

        if (incoming) {
            if (!emitted) {
                emitted = true;
                return Collections.singleton(node);
            }
            return null;
        }

        if (filterEnabled && e.getOwner().equals(node) && !node.isTypeG()) {

            if (e instanceof LegacyElement) {
                LegacyElement le = (LegacyElement) e;
                this.revision = le.getLegacyId();
                Set<Long> s = le.getElementRef().successTimestamps();
                // The ids follow the set's iteration order.
                ids = new long[s.size()];
                int c = 0;
                for (Long x : s) {
                    ids[c++] = x.longValue();
                }
                return null;
            }

            ElementKey origin = e.getNodeKey();
            assert origin != null : e;
            if (origin.isTypeG()) {
                // targets is still null here, so an isTypeG origin yields no targets and leaves
                // node unchanged.
                return targets;
            }
            targets = new ArrayList<ElementKey>();
            targets.add(origin);
            node = origin;
        }
        return targets;
    }

    public final long[] getIds() {
        return ids;
    }

    public final long getRevision() {
        // Zero means no revision was given or recorded, so the current server time is returned.
        return this.revision == 0 ? ServerClock.currentTime() : this.revision;
    }
}
