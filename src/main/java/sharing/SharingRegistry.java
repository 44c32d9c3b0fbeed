package sharing;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementException;
import app.entity2.EncryptedFolder;
import events2.EventManager;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import clearance.ClimbListener;
import clearance.ElementClimber;
import security.clearance.FriendEntry;
import sys.Sink;
import collections.CacheMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class SharingRegistry extends Propagator {

    /**
     * Both maps are read and changed only while holding this object's monitor.
     */
    private final Map<ElementKey, List<NodeRightsKey>> pendingSharers = new CacheMap<ElementKey, List<NodeRightsKey>>();
    public final Map<ElementKey, List<KeyPair>> sharedStates = new CacheMap<ElementKey, List<KeyPair>>();
    private final EventManager listener;
    private final MetaProvider sharingStore;

    public SharingRegistry(EventManager listener, MetaProvider sharingStore) {
        this.listener = listener;
        this.sharingStore = sharingStore;
    }

    /**
     * This returns null when root has no pending sharers. Otherwise it returns one flattened list
     * of the access pairs grouped by node.
     */
    public final synchronized Collection<KeyPair> getSharers(ElementKey root) {
        List<NodeRightsKey> sharers = pendingSharers.get(root);
        if (null != sharers) {
            final Map<ElementKey, List<KeyPair>> pairsMap = new CacheMap<ElementKey, List<KeyPair>>();
            for (NodeRightsKey nr : sharers) {
                // For each node, BLANK replaces everything collected so far, and once a node holds
                // only BLANK, later pairs are ignored. For example, A, B, BLANK gives [BLANK], and
                // BLANK, A also gives [BLANK].
                List<KeyPair> temp = pairsMap.get(nr.node);
                if (null == temp) {
                    temp = new ArrayList<KeyPair>();
                    pairsMap.put(nr.node, temp);

                    // add the new access level
                    temp.add(nr.access);

                } else if (nr.access.equals(KeyPair.BLANK)) {

                    // the current access level is stronger
                    temp.clear();
                    temp.add(KeyPair.BLANK);

                } else if (temp.size() == 1 && temp.get(0).equals(KeyPair.BLANK)) {

                    // the previous access level was stronger
                } else {

                    // the new access level is easier than the current one
                    temp.add(nr.access);
                }
            }
            final List<KeyPair> pairs = new ArrayList<KeyPair>();
            for (List<KeyPair> entry : pairsMap.values()) {
                for (KeyPair pair : entry) {
                    pairs.add(pair);
                }
            }
            return pairs;
        }
        return null;
    }

    /**
     * The sink is called while the monitor is held.
     */
    public final synchronized void forEachShared(ElementKey root, Sink<KeyPair> listener) {
        final List<KeyPair> sharers = sharedStates.get(root);
        if (null != sharers) {
            for (KeyPair keyPair : sharers) {
                listener.accept(keyPair);
            }
        }
    }

    /**
     * Share an element root to a number of friends. Its notification
     * mechanisms are invoked.
     *
     * @param root Unique key of the shared element.
     * @param sharedWith Entries of friends with whom it's shared.
     */
    public final void share(
            MetaProvider sharingStore,
            ElementKey root,
            KeyPair keyPair,
            Collection<FriendEntry> sharedWith) {
        // States change under the lock. The climbs and events run after it is released.
        final List<KeyPair> notify = new ArrayList<KeyPair>();
        synchronized (this) {
            for (FriendEntry user : sharedWith) {
                // set users states
                List<KeyPair> users = sharedStates.get(user.getUser());
                if (null == users) {
                    users = new ArrayList<KeyPair>();
                    sharedStates.put(user.getUser(), users);
                }
                // A pair the user already holds changes nothing and triggers no event.
                if (!users.contains(keyPair)) {

                    // the users are notified of the change
                    if (users.isEmpty() || keyPair.equals(KeyPair.BLANK)) {
                        // An event fires only for a user's first pair or for a BLANK pair.
                        notify.add(new KeyPair(root, user.getUser()));
                    }

                    // add the new keypair
                    users.add(keyPair);
                }
            }
        }

        // Every friend is climbed, even when their states did not change.
        for (FriendEntry user : sharedWith) {
            ElementClimber climber = new ElementClimber(this, keyPair, root, user);
            climber.climb(sharingStore);
        }
        for (KeyPair change : notify) {
            notifyChange(change);
        }
    }

    private void notifyChange(KeyPair shared) {
        // With no event manager, changes are recorded but not published.
        if (null != listener) {
            listener.publishById(shared, ElementEvent.SHARING_STATUS);
        }
    }

    /**
     * Invoked by a shared element upon a climbing object in attempt to
     * propagate events to all listening or affected objects.
     *
     * @param object The current subject.
     * @param keyPair The access key pair.
     * @param root The root node shared.
     * @param node The node which needs to be notified of the sharing.
     * @param addr Not used by this registry.
     */
    @Override
    public final void climbTo(ElementKey object, KeyPair keyPair, ElementKey root, ElementKey node,
            SymmetricKey addr) {
        boolean notify = false;
        synchronized (this) {

            // find root's shares
            List<NodeRightsKey> sharers = pendingSharers.get(node);
            // Only the first entry for a node produces an event, and later ones are only recorded.
            // A NodeRightsKey equal to an existing one is not added twice.
            if (null == sharers) {
                sharers = new ArrayList<NodeRightsKey>();
                pendingSharers.put(node, sharers);

                // the node is not on the user yet
                notify = true;
            }

            // add the new node
            NodeRightsKey nr = new NodeRightsKey(node, object, keyPair);
            if (!sharers.contains(nr)) {
                sharers.add(nr);
            }
        }
        // The event is published after the lock is released.
        if (notify) {
            notifyChange(new KeyPair(root, node));
        }
    }

    @Override
    public final void onClimbFinished(ClimbListener listener) {
        // Don't care
    }

    /**
     * Remove a node from the current list of shared nodes. This method is
     * invoked by a starting node which has changed sharing rights.
     *
     * @param user The first key of the pairs that are notified.
     * @param root The key whose shared states are adjusted and from which the climb starts.
     * @param nextPair The key pair that is removed.
     */
    final void unshare(ElementKey user, ElementKey root, KeyPair nextPair) {

        // Events are collected under the lock and published only after it is released.
        final List<KeyPair> notify = new ArrayList<KeyPair>();
        synchronized (this) {

            final List<KeyPair> states = sharedStates.get(root);
            if (null != states) {

                // update the pairs of this root
                states.remove(nextPair);
                // An event fires when root loses its last pair or when the BLANK pair is removed.
                if (states.isEmpty()) {

                    // there are no more rights on this node
                    sharedStates.remove(root);
                    notify.add(new KeyPair(user, root));

                } else if (nextPair.equals(KeyPair.BLANK)) {

                    // notify other users accessing this folder that something
                    // has changed.
                    notify.add(new KeyPair(user, root));
                }

                // climb the structure and remove the root node from its
                // related content.
                try {
                    // If a lookup fails, the pendingSharers changes already made stay in place,
                    // and the collected events are still published.
                    ElementKey node = root;
                    while (true) {
                        final KeyPair pair = new KeyPair(user, node);

                        node = ((EncryptedFolder) sharingStore.getMeta(pair)).getNodeKey();
                        // the climb ends at a node of type 11
                        if (node.getTypeCode() == 11) {
                            break;
                        }
                        final List<NodeRightsKey> sharers = pendingSharers.get(node);
                        if (null != sharers) {
                            sharers.remove(new NodeRightsKey(node, root, nextPair));

                            // This tests root's states, not sharers. A node's whole pending entry
                            // is dropped only when root has no pairs left.
                            if (states.isEmpty()) {

                                // the node is not on the user anymore
                                pendingSharers.remove(node);
                                notify.add(new KeyPair(user, node));
                            }
                        }
                    }
                } catch (ElementException e) {
                    // the climb stops when an element can not be retrieved
                }
            }
        }
        for (KeyPair change : notify) {
            notifyChange(change);
        }
    }
}
