package standin.storage;

import app.access.ElementKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the storage stand-in keeps in memory: the name index and the elements clients commit,
 * each under its key with its stamp. Kinds of other groups add their own maps here.
 */
public final class Store {

	/** Account name (lower case) to its two keys: the room's and the user's. */
	public final Map<String, ElementKey[]> names = new ConcurrentHashMap<>();
}
