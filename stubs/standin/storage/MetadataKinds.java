package standin.storage;

import app.access.ElementKey;
import app.access.KeyPair;
import app.stamp.ElementStamp;
import app.wire.entries.ByteContainerNine;
import app.wire.entries.ByteContainerSeven;
import app.wire.entries.IntElement;
import app.wire.entries.KeyEntry;
import app.wire.entries.KeyStampArrayElement;
import app.wire.entries.RecordTypes;
import protocol.messages.ByteSlice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The storage stand-in's metadata kinds (see {@link StorageStandIn}), served from what commits
 * stored: an element's bytes, whole or only when changed since the client's version; an owner's
 * change counter, and the elements changed after a count the client knows; the count at which a
 * linked element last changed.
 */
final class MetadataKinds {

	static void register(StorageStandIn s) {
		Store store = s.store;
		byte meta = RecordTypes.metaType;
		// KeyPairElement (8) -> ByteContainerNine: the element's bytes.
		s.register(meta, (byte) 8, call -> {
			KeyPair pair = new KeyPair(key(call.in), key(call.in));
			call.reply(new ByteContainerNine(new ByteSlice(store.get(pair).data)));
		});
		// KeyPairIntElement (6) -> ByteContainerSeven: as 8, nothing when the client's version is
		// the stored one.
		s.register(meta, (byte) 6, call -> {
			Store.Entry entry = store.get(new KeyPair(key(call.in), key(call.in)));
			call.reply(new ByteContainerSeven(entry.version == call.in.getInt() ? null : new ByteSlice(entry.data)));
		});
		// SingleKeyElement (64) -> IntElement: how many commits changed the owner's elements.
		s.register(meta, (byte) 64, call -> call.reply(new IntElement(store.stamps.getOrDefault(key(call.in), 0))));
		// KeyIntElement (10) -> KeyStampArrayElement: the owner's count, and its elements that
		// changed (or went) after the given count, each with the count of its last change.
		s.register(meta, (byte) 10, call -> {
			ElementKey owner = key(call.in);
			int known = call.in.getInt();
			List<ElementStamp> changed = new ArrayList<>();
			for (Map.Entry<ElementKey, Integer> e : store.changes(owner).entrySet()) {
				if (e.getValue() > known) {
					changed.add(new ElementStamp(e.getKey(), e.getValue()));
				}
			}
			call.reply(new KeyStampArrayElement(owner, store.stamps.getOrDefault(owner, 0),
					changed.toArray(new ElementStamp[0])));
		});
		// KeyBundle (90) -> KeyEntry: the count at which the linked element last changed.
		s.register(meta, (byte) 90, call -> {
			KeyPair link = KeyPair.read(skip(call.in));
			Integer stamp = store.changes(link.getOwner()).get(link.getElement());
			call.reply(new KeyEntry(new ElementStamp(link.getElement(), stamp == null ? 0 : stamp)));
		});
	}

	/** A key behind its presence byte (null when absent). */
	private static ElementKey key(ByteBuffer in) {
		return in.get() == 0 ? null : ElementKey.read(in);
	}

	private static ByteBuffer skip(ByteBuffer in) {
		in.get();
		return in;
	}
}
