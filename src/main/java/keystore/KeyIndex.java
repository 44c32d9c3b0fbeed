package keystore;

import torrent.PieceState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each map is thread-safe on its own, but an update to both maps together is not atomic.
 */
public final class KeyIndex {
	
	private final Map<PieceState,PieceState> keysByItem;

	private final Map<PieceState,PieceState> itemsByKey;
	
	
	public KeyIndex() {
		keysByItem = Collections.synchronizedMap(new HashMap<PieceState, PieceState>());
		itemsByKey = Collections.synchronizedMap(new HashMap<PieceState, PieceState>());
	}
}
