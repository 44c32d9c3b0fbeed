/*
 * Keeps the list of active ProgressTracker entries. For each add, remove or percentage change, it
 * queues one notification task per registered listener on a single SerialExecutor. The methods are
 * synchronized, so the list edit and the queuing of all tasks for one event finish before another
 * event starts.
 */
package stream.transfer;

import app.codec2.ListenerSet;
import app.stream.StreamSource;
import async.SerialExecutor;
import java.util.ArrayList;
import java.util.Iterator;

public final class ProgressNotifier {
	private final ArrayList<ProgressTracker> entries = new ArrayList<>();
	private final SerialExecutor executor = new SerialExecutor("InsertionNotifier");
	private ListenerSet<ProgressListener> listeners = new ListenerSet<>();

	/**
	 * The tracker is created with this notifier as its owner, so its later progress updates and
	 * finish calls come back here.
	 */
	public final synchronized ProgressTracker addEntry(StreamSource paramStreamSource) {
		ProgressTracker localSortableElement = new ProgressTracker(this, paramStreamSource);
		entries.add(localSortableElement);
		Iterator localObject = listeners.iterator();
		while (localObject.hasNext()) {
			ProgressListener localInsertionListener = (ProgressListener) localObject.next();
			// Each listener gets its own AddedNotification task on the executor instead of being
			// called directly.
			executor.execute(new AddedNotification(this, localInsertionListener, localSortableElement));
		}
		return localSortableElement;
	}

	public final synchronized void removeEntry(ProgressTracker paramProgressTracker) {
		entries.remove(paramProgressTracker);
		for (ProgressListener localInsertionListener : listeners) {
			executor.execute(new RemovedNotification(this, localInsertionListener, paramProgressTracker));
		}
	}

	/**
	 * ProgressTracker.addBytes calls this only when the whole-number percentage changes; it leaves
	 * the entry list untouched.
	 */
	public final synchronized void notifyUpdate(ProgressTracker paramProgressTracker) {
		for (ProgressListener localInsertionListener : listeners) {
			executor.execute(new UpdatedNotification(this, localInsertionListener, paramProgressTracker));
		}
	}
}
