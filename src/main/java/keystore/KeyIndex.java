/*
 * Holds two synchronized hash maps from item key to item key, both created empty.
 */
package keystore;

import torrent.ItemKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class KeyIndex {
	
	private final Map<ItemKey,ItemKey> keysByItem;

	private final Map<ItemKey,ItemKey> itemsByKey;
	
	
	public KeyIndex() {
		keysByItem = Collections.synchronizedMap(new HashMap<ItemKey, ItemKey>());
		itemsByKey = Collections.synchronizedMap(new HashMap<ItemKey, ItemKey>());
	}
}
