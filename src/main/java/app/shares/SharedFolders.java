package app.shares;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's view of the shared folders. A change notice of type 18 makes it stale; the tree
 * keeps no listing of its own here, so a reset only records that the listing must be read anew.
 */
public final class SharedFolders {

	private static final Logger log = LoggerFactory.getLogger(SharedFolders.class);

	private static volatile long generation;

	private SharedFolders() {
	}

	public static void reset() {
		generation++;
		log.debug("Shared folders changed (generation {})", generation);
	}
}
