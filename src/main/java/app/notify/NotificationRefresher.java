/*
 * Batches refresh requests keyed by element and runs them on the session's user pool. Each run
 * rebuilds notification subscriptions and feeds the resulting pending notifications into the
 * shared NotificationMap. run takes the whole pending set at once. FIRST_KEY in that set makes the
 * run rebuild subscriptions from the source's settings first, while ROOT_KEY only triggers a run.
 * Network failures are retried after 30 seconds.
 */
package app.notify;

import app.access.ElementKey;
import app.access.Link;
import app.action.NotifyScope;
import app.action.PendingNotification;
import app.action.WatcherKey;
import app.dispatch.Dispatcher;
import app.entity.UserSession;
import app.layout.StyleSet;
import app.lock.request.SerializableSignature;
import pool.TaskExecutor;
import clearance2.GroupRoom;
import errors.MultipleElementException;
import group.GroupDetails;
import filefilter.FilterMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.jalriro.address.SharedProxyClient;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NotificationRefresher implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(NotificationRefresher.class);
	private SubscriptionManager updater;
	private Object lock;
	private GroupDetails source;
	/**
	 * Holds the smallest delay submitted since the last run, or Long.MAX_VALUE when none is
	 * pending; delays are compared as durations, not clock times.
	 */
	private long deadline;
	/**
	 * Keys waiting for the next run, or null right after run has taken them.
	 */
	private HashSet<ElementKey> pending;
	UserSession context;
	private final NotificationMap map;

	public NotificationRefresher(GroupDetails source, UserSession userSession,
			NotificationMap map) {
		lock = new Object();
		this.source = source;
		context = userSession;
		deadline = 9223372036854775807L;
		this.map = map;
		this.map.setRefresher(this);
		pending = new HashSet<ElementKey>();
		userSession.getUserPool().submitAfter(7000L, new RefreshTimer(this));
	}

	public final void setSource(GroupDetails source) {
		this.source = source;
		scheduleRefresh(ElementKey.FIRST_KEY);
	}

	public void run() {
		synchronized (lock) {
			// Runs are serialized on lock; a run that finds the set already taken returns without
			// doing anything.
			HashSet<ElementKey> work = takePending();
			if (work != null) {
				log.isDebugEnabled();
				initNotifier(work);
			}
		}
	}

	private synchronized HashSet<ElementKey> takePending() {
		deadline = 9223372036854775807L;
		HashSet<ElementKey> keys = pending;
		pending = null;
		return keys;
	}

	private synchronized void restorePending(HashSet<ElementKey> keys) {
		if (pending == null)
			pending = keys;
		else
			pending.addAll(keys);
	}

	private void initNotifier(HashSet<ElementKey> pending) {
		Dispatcher d = null;
		boolean all = false;
		try {
			d = new Dispatcher(SharedProxyClient.getInstance());
			if (updater == null)
				updater = new SubscriptionManager(context, d);

			SubscriptionManager sm = updater;
			// FIRST_KEY asks for the subscriptions to be rebuilt from the settings
			all = pending.remove(ElementKey.FIRST_KEY);
			// ROOT_KEY is a trigger only, so a request holding nothing but ROOT_KEY leaves the set
			// empty and collects without a filter.
			pending.remove(ElementKey.ROOT_KEY);
			synchronized (sm) {
				if (all) {
					StyleSet stylesMap = source.getSettings();
					GroupRoom session = context.getGroupRoom();
					SerializableSignature transport = session.getTransport();
					sm.updateSubscriptions(d, collectNotifications(session,
							stylesMap, session.getAllMemberIdSet(),
							session.getAccessMembers()), transport);
				}
				GroupRoom session = context.getGroupRoom();
				sm.dispatchAndWait(d, session.getTransport());
				// The remaining keys are passed as a filter only when no rebuild happened and some
				// keys are left; otherwise null is passed.
				List<PendingNotification> notifications = sm
						.collectNotifications(session,
								all || pending.isEmpty() ? null : pending,
								all, d);
				map.addNotifications(notifications);
			}
		} catch (ChainedIOException e) {
			// Requeues itself after 30 seconds. The keys taken for this run are put back for
			// the retry.
			if (all)
				pending.add(ElementKey.FIRST_KEY);
			restorePending(pending);
			TaskExecutor.instance.submitAfter(30000L, this);
		} catch (RemoteException e) {
			// Logs the failure and resubmits the run after 30 seconds without putting the taken
			// keys back.
			log.warn("NotificationRefresher.doRun: SerializableException", e);
			TaskExecutor.instance.submitAfter(30000L, this);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (d != null)
				d.shutdown();
		}
	}

	/**
	 * Builds the watcher set from two member collections: access members (own), checked against
	 * the top and left styles, and all members (rem), checked against the bottom and right styles.
	 * Top and bottom give new-file watchers, left and right give new-comment watchers, and the
	 * user gets a comment watcher when the settings are enabled. When active, each link from the
	 * slots gets a comment-at-target watcher unless its key already has a subfolder comment
	 * watcher. A MultipleElementException keeps whatever was collected so far.
	 */
	private static HashSet<WatcherKey> collectNotifications(GroupRoom session,
			StyleSet stylesMap, Collection<ElementKey> rem,
			Collection<ElementKey> own) {
		HashSet<WatcherKey> result = new HashSet<WatcherKey>();
		for (ElementKey key : own) {
			if (stylesMap.getTopStyle().allows(key))
				result.add(new WatcherKey(key, key,
						NotifyScope.NEW_FILE_IN_ANY_SUBFOLDER));
		}

		for (ElementKey key : rem) {
			if (stylesMap.getBottomStyle().allows(key))
				result.add(new WatcherKey(key, key,
						NotifyScope.NEW_FILE_IN_ANY_SUBFOLDER));
		}

		if (stylesMap.isEnabled()) {
			ElementKey user = session.getUser();
			result.add(new WatcherKey(user, user,
					NotifyScope.NEW_COMMENT_IN_ANY_SUBFOLDER));
		}

		for (ElementKey key : own) {
			if (stylesMap.getLeftStyle().allows(key))
				result.add(new WatcherKey(key, key,
						NotifyScope.NEW_COMMENT_IN_ANY_SUBFOLDER));
		}

		for (ElementKey key : rem) {
			if (stylesMap.getRightStyle().allows(key))
				result.add(new WatcherKey(key, key,
						NotifyScope.NEW_COMMENT_IN_ANY_SUBFOLDER));
		}

		try {
			if (stylesMap.isActive()) {
				Iterator iterator = session.getSlots().collect(session.getMetaProvider(),
						session, session.getUser(),
						new byte[] { 28 }).iterator();
				while (iterator.hasNext()) {
					FilterMap map = (FilterMap) iterator.next();
					for (Link link : map.getValues()) {
						if (!result.contains(new WatcherKey(link.getKey(), link.getKey(),
							NotifyScope.NEW_COMMENT_IN_ANY_SUBFOLDER)))
							result.add(new WatcherKey(link.getKey(), link.getIdentityKey(),
								NotifyScope.NEW_COMMENT_AT_TARGET));
					}
				}
				return result;
			}
		} catch (MultipleElementException ignore) {
		}
		return result;
	}

	public final synchronized void scheduleRefresh(ElementKey key) {
		scheduleRefreshAfter(key, 7000L);
	}

	/**
	 * Adds the key, and submits a run only when this delay is shorter than the one already
	 * pending. From idle, a 60000 ms default request submits a run. A following 7000 ms request
	 * submits another, since 7000 < 60000. A third 7000 ms request only adds its key.
	 */
	private synchronized void scheduleRefreshAfter(ElementKey key, long thres) {
		assert null != key;
		log.isDebugEnabled();
		if (pending == null) {
			pending = new HashSet<ElementKey>();
			pending.add(key);
		} else
			pending.add(key);

		if (thres < deadline) {
			deadline = thres;
			context.getUserPool().submitAfter(thres, this);
		}
	}

	public final void scheduleRefreshDefault() {
		scheduleRefreshAfter(ElementKey.ROOT_KEY, 60000L);
	}

	/**
	 * A comment on a link that has no comment-at-target subscription asks for a full rebuild
	 * through setSource. Before the first run creates the updater, comments are ignored.
	 */
	public final void onComment(Link link) {
		SubscriptionManager u = updater;
		if (u != null
				&& !u.hasSubscription(link.getKey(), link.getIdentityKey(),
						NotifyScope.NEW_COMMENT_AT_TARGET))
			setSource(source);
	}

	/**
	 * Sends any subscriptions still waiting, then discards the manager. A run after stop creates a
	 * fresh manager, because initNotifier builds one whenever updater is null.
	 */
	public final void stop() {
		if (updater != null) {
			SubscriptionManager u = updater;
			if (u.hasReadySubscriptions()) {
				Dispatcher d = new Dispatcher(SharedProxyClient.getInstance());
				try {
					u.dispatchPending(d, context.getGroupRoom().getTransport());
				} finally {
					d.shutdown();
				}
			}
			updater = null;
		}
	}

}
