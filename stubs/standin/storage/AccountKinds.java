package standin.storage;

import app.access.ElementKey;
import app.access.KeyPair;
import app.activity.PayloadRecord;
import app.activity.Record;
import app.change.PendingList;
import app.codec2.Serializer;
import app.lock.NamedRequest;
import app.lock.request.Signature2;
import app.metadata.PasswordVerifier;
import app.relation.ElementKeyPairRecord;
import app.relation.PreferencesRecord;
import app.relation.QuotaRecord;
import app.relation.RecordTypeCodes;
import app.serial.reader.BaseMessage;
import app.transaction.Footprint;
import app.wire.entries.ApprovalAck;
import app.wire.entries.ByteContainerEightyFive;
import app.wire.entries.ByteContainerEightySeven;
import app.wire.entries.RecordTypes;
import clearance2.GroupRoom;
import errors.InvalidPasswordException;
import group.GroupDetails;
import net.torvatec.TextMessagePacket;
import protocol.messages.ByteSlice;
import quota.Quota;
import rpc.errors.RemoteException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The storage stand-in's account and sign-in kinds (see {@link StorageStandIn}): the name lookup,
 * the room fetch checked against the room's password verifier, the preferences and quota of the
 * signed-in user, and the commit that stores what a transaction carries (and, for a new account,
 * takes its name, refusing a taken one).
 */
final class AccountKinds {

	/** The allowance of an account that has bought nothing (nothing is ever bought here). */
	static final long FREE_BYTES = 2L << 30;

	static void register(StorageStandIn s) {
		Store store = s.store;
		byte identity = RecordTypeCodes.identityTypeCode;
		byte meta = RecordTypes.metaType;
		// LabelRecord (10) -> ElementKeyPairRecord: an account name to its room and user keys.
		s.register(identity, (byte) 10, call -> {
			String name = call.in.get() == 0 ? null : Serializer.readString(call.in);
			ElementKey[] keys = name == null ? null : store.names.get(name.toLowerCase(Locale.ENGLISH));
			call.reply(keys == null ? new ElementKeyPairRecord(null, null) : new ElementKeyPairRecord(keys[0], keys[1]));
		});
		// KeyPasswordElement (86) -> ByteContainerEightySeven: the room's bytes, for its password.
		s.register(meta, (byte) 86, call -> {
			KeyPair pair = KeyPair.read(skip(call.in));
			PasswordVerifier verifier = call.in.get() == 0 ? null : PasswordVerifier.read(call.in);
			call.reply(new ByteContainerEightySeven(new ByteSlice(room(store, pair, verifier).data)));
		});
		// KeyPasswordIntElement (84) -> ByteContainerEightyFive: as 86, nothing when the client's
		// version is the stored one.
		s.register(meta, (byte) 84, call -> {
			int version = call.in.getInt();
			KeyPair pair = KeyPair.read(skip(call.in));
			PasswordVerifier verifier = call.in.get() == 0 ? null : PasswordVerifier.read(call.in);
			Store.Entry room = room(store, pair, verifier);
			call.reply(new ByteContainerEightyFive(room.version == version ? null : new ByteSlice(room.data)));
		});
		// KeyArrayRecord (2) -> PreferencesRecord: no pending invitations, default preferences.
		s.register(identity, (byte) 2, call -> call.reply(new PreferencesRecord(new PendingList[0], new GroupDetails())));
		// SignatureRangeRecord (18) -> QuotaRecord: the free allowance and what the user stores.
		s.register(identity, (byte) 18, call -> {
			ElementKey user = Signature2.read(skip(call.in)).getSigner();
			Quota quota = Quota.forType(user.getTypeCode());
			long used = 0;
			for (Store.Entry e : store.elements.values()) {
				used += user.equals(e.owner) ? e.data.length : 0;
			}
			Field base = quota.getClass().getDeclaredField("base");
			base.setAccessible(true);
			base.setLong(quota, FREE_BYTES);
			quota.updateContent(used);
			call.reply(new QuotaRecord(quota));
		});
		// SignatureEnvelopeExtended (76) -> ApprovalAck: stores the commit; a new account's request
		// takes its name first.
		s.register(meta, (byte) 76, call -> {
			skip(call.in);
			Signature2.read(call.in);
			Record proof = call.in.get() == 0 ? null : (Record) BaseMessage.deserialize(call.in);
			Footprint footprint = Footprint.read(skip(call.in));
			if (proof instanceof PayloadRecord && ((PayloadRecord) proof).getRequest() instanceof NamedRequest) {
				NamedRequest request = (NamedRequest) ((PayloadRecord) proof).getRequest();
				String name = request.getProfile().getName5().getName().toLowerCase(Locale.ENGLISH);
				ElementKey[] keys = { request.getAddress(), request.getProfile().getPublicKey() };
				if (store.names.putIfAbsent(name, keys) != null) {
					throw new TextMessagePacket();
				}
			}
			store.commit(footprint);
			call.reply(new ApprovalAck(s.transfers.response(call.in)));
		});
	}

	/** Skips a field's presence byte. */
	private static ByteBuffer skip(ByteBuffer in) {
		in.get();
		return in;
	}

	/** The stored room of the pair, if the verifier is the one the room was stored with. */
	private static Store.Entry room(Store store, KeyPair pair, PasswordVerifier verifier) throws RemoteException {
		Store.Entry room = store.get(pair);
		GroupRoom stored = (GroupRoom) BaseMessage.deserialize(ByteBuffer.wrap(room.data));
		if (stored.getSecret() != null && !stored.getSecret().equals(verifier)) {
			throw new InvalidPasswordException(pair);
		}
		return room;
	}
}
