/*
 * Indexes pending notifications so they can be cleared by folder key. Each accepted notification
 * is recorded in active, under its target in targets, and under every action key except the last
 * in ancestors. removeFolder clears what is found under a key in either map, then asks the
 * refresher for a delayed default refresh. Map changes happen while holding this object's monitor,
 * and listener and refresher calls follow after it is released.
 */
package app.notify;

import app.access.ElementKey;
import app.action.Action;
import app.action.ItemAction;
import app.action.PendingNotification;
import app.codec2.ListenerSet;
import app.meta.api.MetaProvider;
import com.lanladex.domain.notifications.INotificationMapListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotificationMap {
	private static final Logger log = LoggerFactory.getLogger(NotificationMap.class);
	private NotificationRefresher refresher;
	private ListenerSet<INotificationMapListener> listeners;
	private MetaProvider provider;
	private HashMap<ElementKey, PendingNotification[]> ancestors;
	private HashMap<ElementKey, PendingNotification[]> targets;
	private HashSet<PendingNotification> active;

	public NotificationMap(
			ListenerSet<INotificationMapListener> listeners,
			MetaProvider notifier) {
		this.listeners = listeners;
		provider = notifier;
		ancestors = new HashMap<ElementKey, PendingNotification[]>();
		targets = new HashMap<ElementKey, PendingNotification[]>();
		active = new HashSet<PendingNotification>();
	}

	public final void setRefresher(NotificationRefresher refresher) {
		this.refresher = refresher;
	}

	public final void addNotifications(List<PendingNotification> list) {
		log.debug("Adding {} notifications", list.size());
		ArrayList<ElementKey> targets = new ArrayList<ElementKey>(list.size());
		ArrayList<PendingNotification> pendingAdded = new ArrayList<PendingNotification>(
				list.size());

		synchronized (this) {
			for (PendingNotification pending : list) {
				boolean added = addOne(pending, targets);
				if (added)
					pendingAdded.add(pending);
			}
		}

		if (pendingAdded.size() > 0) {
			PendingNotification[] array = new PendingNotification[pendingAdded.size()];
			list.toArray(array);
			for (INotificationMapListener listener : listeners)
				{}
		}

		if (targets.size() > 0) {
			for (INotificationMapListener listener : listeners)
				{}
		}
	}

	/**
	 * Returns false for a notification already in active, leaving every map unchanged; otherwise
	 * returns true. For keys [a, b, c], a and b list the notification in ancestors but c does not.
	 * The target is added to the caller's list when putInto reports it as new or as an item
	 * action.
	 */
	private synchronized boolean addOne(PendingNotification pending,
			ArrayList<ElementKey> targets) {
		boolean added;
		if (active.add(pending)) {
			ElementKey[] keys = pending.action.getKeys();
			added = true;
			final int last = keys.length - 1;
			for (int i = 0; i < last; ++i) {
				boolean top = putInto(ancestors, keys[i], pending);
				added = added || top;
			}

			if (putInto(this.targets, pending.getTarget(), pending))
				targets.add(pending.getTarget());
		} else
			added = false;
		return added;
	}

	/**
	 * Returns true when the key had no entry yet; for an existing entry, returns true only when
	 * the action is an ItemAction. An existing array of length 2 is replaced by a new array of
	 * length 3 built by ArrayUtils.append.
	 */
	private static boolean putInto(
			HashMap<ElementKey, PendingNotification[]> map, ElementKey key,
			PendingNotification pending) {
		PendingNotification[] existing = map.get(key);
		boolean top;
		if (existing == null) {
			PendingNotification[] notifications = new PendingNotification[] { pending };
			map.put(key, notifications);
			top = true;
		} else {
			map.put(key,
					ArrayUtils.append(existing, pending,
							new PendingNotification[existing.length + 1]));
			top = pending.action instanceof ItemAction;
		}
		return top;
	}

	/**
	 * Removes the entry first, then puts back only what should remain. A one-element array holding
	 * the notification leaves the key absent, and a longer array is put back without it. An array
	 * that does not hold the notification is restored as it was.
	 */
	private synchronized void removeFrom(
			HashMap<ElementKey, PendingNotification[]> map, ElementKey key,
			PendingNotification pending) {
		PendingNotification[] notifications = map.remove(key);
		if (notifications != null) {
			int indexOf = ArrayUtils.indexOfElement(notifications, pending);
			if (indexOf >= 0) {
				if (notifications.length > 1)
					map.put(key, ArrayUtils.removeAt(notifications, indexOf,
							new PendingNotification[notifications.length - 1]));
			} else
				map.put(key, notifications);
		}
	}

	public final void removeFolder(ElementKey key) {
		removeFolderState(key);
	}

	/**
	 * Returns true when the key had a non-empty entry in targets or any entry in ancestors.
	 */
	private boolean removeFolderState(ElementKey key) {
		boolean removed;
		synchronized (this) {
			PendingNotification[] notifications = targets.get(key);
			if (notifications != null) {
				int removals = 0;
				removed = false;
				for (PendingNotification e : notifications) {
					Action action = e.action;
					++removals;
					// Each notification under the target is completed if pending; only those that
					// are then done leave ancestors and active, using the same keys addOne
					// indexed.
					e.completeIfPending();
					if (e.isDone()) {
						ElementKey[] kk = e.action.getKeys();
						for (int i = 0; i < kk.length - 1; ++i) {
							removeFrom(ancestors, kk[i], e);
						}
						active.remove(e);
					}

					removed = true;
				}

				if (removals == notifications.length)
					targets.remove(key);
			} else
				removed = false;
			notifications = ancestors.remove(key);
			if (notifications != null) {
				// Notifications listed under the key as an ancestor are removed from every index
				// and completed unconditionally.
				removeAll(notifications);
				removed = true;
			}
		}

		if (removed) {
			if (listeners != null) {
				for (INotificationMapListener listener : listeners)
					{}
			}

			if (refresher != null)
				refresher.scheduleRefreshDefault();
		}

		return removed;
	}

	private synchronized void removeAll(PendingNotification[] notifications) {
		for (PendingNotification notification : notifications) {
			// Unlike addOne, this visits every action key including the last; removeFrom leaves
			// keys that do not list the notification unchanged.
			for (ElementKey key : notification.action.getKeys())
				removeFrom(ancestors, key, notification);

			removeFrom(targets, notification.getTarget(), notification);
			active.remove(notification);
			notification.complete();
		}
	}
}
