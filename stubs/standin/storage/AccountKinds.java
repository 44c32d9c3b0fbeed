package standin.storage;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.relation.ElementKeyPairRecord;
import app.relation.RecordTypeCodes;

import java.util.Locale;

/**
 * The storage stand-in's account and sign-in kinds (see {@link StorageStandIn}): the name lookup,
 * ...
 */
final class AccountKinds {

	static void register(StorageStandIn s) {
		Store store = s.store;
		// LabelRecord (10) -> ElementKeyPairRecord: an account name to its room and user keys.
		s.register(RecordTypeCodes.identityTypeCode, (byte) 10, call -> {
			String name = call.in.get() == 0 ? null : Serializer.readString(call.in);
			ElementKey[] keys = name == null ? null : store.names.get(name.toLowerCase(Locale.ENGLISH));
			call.reply(keys == null ? new ElementKeyPairRecord(null, null) : new ElementKeyPairRecord(keys[0], keys[1]));
		});
	}
}
