/*
 * Holds a task executor, two lock objects, a dirty flag and maps from key pairs to sets of
 * versioned entries. Static settings hold timeoutMs of 5 * 60 * 1000 and maxEntries of 10.
 */
package app.state;

import app.access.KeyPair;
import app.entity2.VersionedEntry;
import pool.TaskExecutor;

import java.util.HashMap;
import java.util.HashSet;

public final class ViewCache {

	private static long       timeoutMs  = 5 * 60 * 1000;
	@SuppressWarnings("unused")
	private static int        maxEntries = 10;

	private final TaskExecutor    scheduler;
	private final Object          activeLock;
	private final Object          idleLock;

	private HashMap<KeyPair, HashSet<VersionedEntry>> activeNodes;
	private HashMap<KeyPair, HashSet<VersionedEntry>> nodesByKey;

	private boolean   dirty;

	public ViewCache(TaskExecutor scheduler) {
		this.scheduler = scheduler;
		this.activeLock = new Object();
		this.idleLock = new Object();
		// activeNodes starts as null while nodesByKey starts empty, so any reader of activeNodes
		// has to allow for null.
		activeNodes = null;
		nodesByKey = new HashMap<KeyPair, HashSet<VersionedEntry>>();
		dirty = false;
	}
}
