/*
 * Keeps the user's watchers in a map keyed by WatcherKey and keeps that map in step with the
 * remote side through a Visitor. The constructor loads the existing watchers and unsubscribes
 * duplicates. updateSubscriptions registers and drops watchers to match a wanted set.
 * collectNotifications turns fresh actions into PendingNotification objects and resets each
 * watcher's last-checked mark. The dispatch methods then send the dirty watchers to a Dispatcher.
 */
package app.notify;

import app.lock.request.SignatureTypeMessage;

import app.access.ElementKey;
import app.action.Action;
import app.action.NotifyScope;
import app.action.PendingNotification;
import app.action.Watcher;
import app.action.WatcherKey;
import app.action.WatchException;
import app.change.PairManager;
import app.change.PairRelation;
import app.collect.ResultCollector;
import app.dispatch.Dispatcher;
import app.dispatch.StopFuture;
import app.dispatch.Visitor;
import app.dispatch.VoidFuture;
import app.dispatch.WatchersFuture;
import app.entity.UserSession;
import app.lock.request.Signature2;
import app.meta.api.MetaProvider;
import app.stamp.StampStore;
import clearance2.GroupRoom;
import errors.ElementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Manages the subscriptions
 */
public class SubscriptionManager
{
	private static final Logger log = LoggerFactory.getLogger(SubscriptionManager.class);
	
	private final StampStore storage;
	private final PairManager dispatcher;
	private final MetaProvider gateway;
	
	private final HashMap<WatcherKey, Watcher> subscriptions;
	
	public SubscriptionManager(UserSession userSession, Visitor service) {
		log.trace("");
		
		this.storage = userSession.getStampStore();
		this.dispatcher = userSession.getPairManager();
		this.gateway = userSession.getModelStore();
		
		WatchersFuture future = new WatchersFuture();
		GroupRoom clearance = userSession.getGroupRoom();
		
		service.visitAll(future, clearance.getTransport());
		
		Watcher[] watchers = future.getResult();
		log.debug("{} subscriptions found", watchers.length);
		
		this.subscriptions = new HashMap<WatcherKey, Watcher>();
		for (Watcher watcher : watchers) {
			log.debug("Found {}", watcher);
			
			// When two watchers share a key, the one with the higher last-checked value stays in
			// the map; if the earlier one was further along it is put back, and that put returns
			// the newer one, so dupe names the watcher to drop. Ties keep the later watcher.
			Watcher dupe = subscriptions.put(watcher.toKey(), watcher);
			if (dupe != null) {
				if (dupe.getLastChecked() > watcher.getLastChecked()) {
					//Keep the one furthest along
					dupe = subscriptions.put(watcher.toKey(), dupe);
				}
				
				//Unsubscribe the one not kept
				unsubscribe(service, dupe, clearance.getTransport());
			}
		}
	}
	
	public final void updateSubscriptions(Visitor service, HashSet<WatcherKey> newWatchers, Signature2 signature) 
		throws ChainedIOException, InterruptedException, RemoteException
	{
		// The removal set is the current keys minus the wanted keys, taken from a copy so the live
		// map is untouched until the loop below.
		HashMap<WatcherKey, Watcher> unneededWatchers = (HashMap<WatcherKey, Watcher>) subscriptions.clone();
		unneededWatchers.keySet().removeAll(newWatchers);

		// The caller's set is changed in place to hold only keys not yet subscribed.
		newWatchers.removeAll(subscriptions.keySet());

		//Now add the new ones
		log.debug("Adding {} subscriptions", newWatchers.size());
		
		for (WatcherKey watcher : newWatchers) {
			ElementKey owner = watcher.owner;
			ElementKey target = watcher.target;
			NotifyScope type = watcher.type;
			
			Signature2 register = signature.copy();
			Watcher newSubscription = new Watcher(target, owner, type);
			IntPairCollector result = new IntPairCollector();
			// Each registration blocks on its collector: the first count becomes the last-checked
			// mark and the second becomes the generation.
			service.visitWatch(result, newSubscription, register);
			
			newSubscription.setLastChecked(result.signal());
			newSubscription.setGeneration(result.resultOrThrow());
			
			subscriptions.put(newSubscription.toKey(), newSubscription);
		}

		//Remove subscriptions
		log.debug("Removing {} subscriptions", unneededWatchers.size());
		
		for (Watcher watcher : unneededWatchers.values()) {
			// Each remote call gets its own copy of the signature.
			unsubscribe(service, watcher, signature.copy());
			subscriptions.remove(watcher.toKey());
		}
	}
	
	/**
	 * The fallback lookup builds its key with the user key in both element positions, not the item
	 * key.
	 */
	public final boolean hasSubscription(ElementKey userKey, ElementKey itemKey, NotifyScope scope) {
		WatcherKey watcher = new WatcherKey(userKey, itemKey, scope);
		
		if (subscriptions.containsKey(watcher)) {
			return true;
		}
		
		//A comment at the target is also covered by a comment subscription on any subfolder
		return (scope == NotifyScope.NEW_COMMENT_AT_TARGET) ? 
				subscriptions.containsKey(new WatcherKey(userKey, userKey, NotifyScope.NEW_COMMENT_IN_ANY_SUBFOLDER)) : 
				false;
	}
	
	private static void unsubscribe(Visitor service, Watcher watcher, Signature2 signature) {
		VoidFuture result = new VoidFuture();
		service.visitUpdate(result, watcher, signature);
		// Blocks until the remote update finishes.
		result.await();
	}
		
	public final void dispatchPending(Dispatcher dispatcher, Signature2 signature) {
		ArrayList<Watcher> set = collectReadySubscriptions();
		if (set.isEmpty()) {
			return;
		}
		
		Watcher[] watchers = set.toArray(new Watcher[set.size()]);
		// Sends without a future and leaves the dirty flags set, unlike dispatchAndWait.
		dispatcher.dispatchWatchers(null, watchers, signature);
	}
	
	public final void dispatchAndWait(Dispatcher dispatcher, Signature2 signature) 
	{
		ArrayList<Watcher> subset = collectReadySubscriptions();
		if (subset.isEmpty()) {
			return;
		}
		
		Watcher[] watchers = subset.toArray(new Watcher[subset.size()]);
		
		StopFuture future = new StopFuture();
		dispatcher.dispatchWatchers(future, watchers, signature);
		
		try {
			// Timeout and signature errors are rethrown unchecked; dirty flags are cleared only
			// after this wait returns.
			future.fetchVoid(0);
		}
		catch (TimeoutException | SignatureTypeMessage unreachable) {
			throw new RuntimeException(unreachable);
		}
		
		for (Watcher watcher : subset) {
			log.debug("Submitting consumptions for {}", watcher);
			watcher.resetDirty();
		}
	}
	
	private ArrayList<Watcher> collectReadySubscriptions() 
	{
		log.trace("");
		
		Collection<Watcher> allWatchers = subscriptions.values();
		ArrayList<Watcher> dirtyWatchers = new ArrayList<Watcher>(allWatchers.size());
		
		for (Watcher watcher : allWatchers) {
			if (watcher.isDirty()) {
				dirtyWatchers.add(watcher);
			}
		}
		
		return dirtyWatchers;
	}

	public final boolean hasReadySubscriptions()
	{
		for (Watcher watcher : subscriptions.values()) {
			if (watcher.isDirty()) {
				return true;
			}
		}
		
		return false;
	}
	
	public final List<PendingNotification> collectNotifications(GroupRoom clearance, HashSet<ElementKey> sources, boolean pullExisting, Visitor service) 
		throws ChainedIOException, InterruptedException 
	{
		log.trace("");
		
		ArrayList<PendingNotification> notifications = new ArrayList<PendingNotification>();
		// This local collection shadows the field and holds only the watchers chosen by sources.
		Collection<Watcher> subscriptions = subscriptionsFor(sources);
		
		ResultCollector future = new ResultCollector(service, clearance.getTransport(), pullExisting, subscriptions);
		FolderNotifier notifier = new FolderNotifier(storage, gateway);
		
		for (Watcher watcher : subscriptions) {
			log.debug("Checking {}", watcher);
			
			if (pullExisting) {
				Action[] existing = future.getResultsByKey(watcher.toKey());
				if (existing != null) {
					// An empty array flushes the watcher's pending state, while null leaves it
					// alone.
					if (existing.length == 0) {
						watcher.flushPending();
					}
					else {
						for (Action action : existing) {
							if (tryNotify(clearance, notifications, watcher, action)) {
								notifier.add(action);
							}
							else {
								// Existing actions that fail to notify are still counted as
								// pending by their tick.
								watcher.addPendingCounted(action.getTick());
							}
						}
					}
				}
			}
			
			Action[] diffed = future.getResults(watcher.getOwner());
			log.debug("Checking {} new actions", diffed.length);
			
			for (Action action : diffed) {
				// Only actions after the last-checked mark are tried; with a mark of 10, ticks 9
				// and 10 are skipped and 11 is tried.
				if (action.getTick() > watcher.getLastChecked()) {
					if (tryNotify(clearance, notifications, watcher, action)) {
						notifier.add(action);
						watcher.addPending(action.getTick());
					}
					else {
						log.debug("Skipped: {}, {}", action.getTick(), watcher.getLastChecked());
					}
				}
				else {
					log.debug("Skipped: {}, {}", action.getTick(), watcher.getLastChecked());
				}
			}

			//Completed all the checking
			watcher.setLastChecked(future.getDepth(watcher.getOwner()));
		}
		
		// Notifier output is flushed once after all watchers are checked, and then the relations
		// gathered by the collector are applied.
		notifier.flush();
		
		Collection<PairRelation> pairs = future.takeResults();
		dispatcher.applyRelations(true, pairs);
		
		return notifications;
	}

	private Collection<Watcher> subscriptionsFor(HashSet<ElementKey> sources)
	{
		// A null sources set returns the map's live values view rather than a copy.
		Collection<Watcher> bulkSubscriptions = subscriptions.values();
		
		if (sources != null) {
			// The capacity is twice the source count, only a sizing guess.
			ArrayList<Watcher> eventSubscriptions = new ArrayList<Watcher>(sources.size() << 1);
			
			for (Watcher watcher : bulkSubscriptions) {
				if (sources.contains(watcher.getOwner())) {
					eventSubscriptions.add(watcher);
				}
			}
			
			return eventSubscriptions;
		}
		else {
			//No sources given: all subscriptions
			return bulkSubscriptions;
		}
	}

	private static boolean tryNotify(GroupRoom clearance, ArrayList<PendingNotification> notifications, 
									 Watcher watcher, Action action) 
		throws InterruptedException
	{
		try {
			try {
				// A notification needs both the watcher and the action to match, with the action
				// checked against the clearance as its ActionContext.
				if (watcher.matches(action)) {
					if (action.matches(clearance)) {
						log.debug("Creating notification from action {}", action);
						
						notifications.add(new PendingNotification(watcher, action));
						return true;
					}
				}
			}
			catch (WatchException problem) {
				// The WatchException is unwrapped to its ElementException cause, which the outer
				// handler swallows so the action counts as unmatched; an interruption still
				// propagates.
				throw (ElementException) problem.getCause();
			}
		}
		catch (ElementException problem) {
			//Treated as no match
		}
		
		return false;
	}
}
