/*
 * A folder element for a playlist whose access, keys and session come from the SharedMeta storage
 * returned by getStorageStrict. It keeps a name, a label, track keys, a license record and a
 * machine id; the tracks are serialized in the head buffer and the other four as tagged fields in
 * the extra buffer. Decryption goes through assignFrom, which unlocks the storage with a key from
 * a GroupRoom source; decryptIn and addListener fetch that source from a meta provider first.
 */
package app.entity2;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FilePath;
import app.access.IncrementingName;
import app.access.KeyPair;
import app.access.MachineId;
import app.activity.IdentRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.melvenex.SharedMeta;
import app.lock.request.SerializableSignature;
import app.lock.request.Signature2;
import app.meta.api.MetaProvider;
import app.profile.LicenseKey;
import app.runtime.RuntimeContext;
import app.serial.reader.SerializationException;
import app.sync.ReadOnlySync;
import app.sync.SyncOperation;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.EmptyRequestException;
import fetch.ResultListener;
import flags.Flags;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import events2.ElementListener;
import lombok.SneakyThrows;
import sys.ArrayUtils;
import errors.ElementException;

public class Playlist extends EncryptedFolder implements NodeAccessor {

	/**
	 * The playlist name, returned as the file name and, through getName, as the display name.
	 */
	private IncrementingName ownerRef;
	private String label4;
	private ElementKey[] tracks;
	private LicenseKey properties;
	/**
	 * Compared with the current client id when access is decided in debug trace mode.
	 */
	private MachineId ownerInfo;

	@Override
	@SneakyThrows(ConnectionError.class)
	public final SyncOperation getStorage2() {
		// SneakyThrows lets a ConnectionError from getStorageStrict leave unchecked; the storage
		// is wrapped for read-only syncing.
		SharedMeta meta = (SharedMeta) super.getStorageStrict();
		return new ReadOnlySync(this, meta);
	}

	@Override
	public final FileName getFileName() {
		return ownerRef;
	}

	@Override
	public final Collection getAllKeys() {
		return null;
	};

	public final IncrementingName getPlaylistName() {
		return ownerRef;
	};

	@Override
	public final void copyIfNotDecrypted(Element source) throws ConnectionError {
		// When this playlist cannot be read but the source can, the source's cached key unlocks
		// this storage; a SerializationException leaves it locked.
		if (!isReadable() && source.isReadable()) {
			try {
				SharedMeta meta = (SharedMeta) super.getStorageStrict();
				meta.unlockWithParentKey(
						this,
						((SharedMeta) ((Playlist) source).getStorageStrict())
								.getCachedKey());
			} catch (SerializationException e) {
			}
		}
		// If the source is deleted and this is not, the call repeats with the source's own source.
		if (!isDeleted() && source.isDeleted()) {
			copyIfNotDecrypted(source.source);
		}
	}

	@Override
	public final void collectRefs(Set<KeyPair> known) {
		// References are the users of the shared storage, gathered through collectExtra.
		collectExtra(known);
	}

	@Override
	@SneakyThrows(ConnectionError.class)
	public final void collectExtra(Set<KeyPair> nodes) {
		SharedMeta sharing = (SharedMeta) super.getStorageStrict();
		nodes.addAll(sharing.getUsers());
	}

	@Override
	public final Collection<ElementKey> collectMembers(HashSet<ElementKey> usedFiles) {
		return null;
	};

	@Override
	@SneakyThrows(ConnectionError.class)
	public final boolean isReadable() {
		boolean readable = super.isReadable();
		// A readable playlist is expected to hold a cached key, checked only when assertions are
		// on.
		if (readable)
			assert ((SharedMeta) super.getStorageStrict()).getCachedKey() != null;
		return readable;
	}

	@Override
	public final void addNode(ElementKey meta) {
		// Only keys of type 26 are accepted as tracks; the array passed in is one longer than the
		// current tracks.
		assert meta.matchesType((byte) 26);
		tracks = ArrayUtils.addIfAbsent(tracks, meta, new ElementKey[1 + tracks.length]);
	}

	@Override
	public final boolean removeNode(ElementKey track) {
		ElementKey[] oldTracks = tracks;
		tracks = ArrayUtils.removeElement(tracks, track, new ElementKey[tracks.length - 1]);
		// True when the resulting array differs in length from the previous one.
		return oldTracks.length != tracks.length;
	}

	@Override
	public final void forwardTo(ResultListener c) {
		c.onSuccess(createSnapshot(null));
	}

	@Override
	public final FilePath createSnapshot(MetaProvider context) {
		return new FilePath(ownerRef);
	}

	@Override
	@SneakyThrows(ConnectionError.class)
	public final PublicKey getKeyInfo() {
		SharedMeta sharing = (SharedMeta) super.getStorageStrict();
		return sharing.getSettings();
	}

	@Override
	public final AccessLevel getAccessLevel() {
		AccessLevel perm;
		try {
			SharedMeta meta = (SharedMeta) super.getStorageStrict();
			// With a session the level is OWNER, narrowed by toFolderRestricted only when debug
			// tracing is on and the client id differs from ownerInfo; no session or a
			// ConnectionError gives NONE.
			if (meta.getSession() != null) {
				perm = Flags.debugTrace
						&& !RuntimeContext.currentApp().getClientId()
								.equals(ownerInfo) ? AccessLevel.OWNER
						.toFolderRestricted() : AccessLevel.OWNER;
			} else {
				perm = AccessLevel.NONE;
			}
		} catch (ConnectionError e) {
			perm = AccessLevel.NONE;
		}
		return perm;
	}

	@Override
	public final Record getRecord(MetaProvider provider) throws EmptyRequestException {
		SerializableSignature session = openEntryList();
		// Without a session there is no record to build, so EmptyRequestException is raised.
		if (session == null)
			throw new EmptyRequestException();
		return new IdentRecord(session);
	}

	@Override
	@SneakyThrows(ConnectionError.class)
	public final SerializableSignature openEntryList() {
		SharedMeta meta = (SharedMeta) super.getStorageStrict();
		return meta.getSession();
	}

	@Override
	public final ElementKey getNodeKey() {
		return getSession().nodeKey();
	}

	@Override
	public final ElementKey getSelfKey() {
		return getSession().selfKey();
	}

	@Override
	public final Signature2 getRootNode() {
		return openEntryList();
	}

	@Override
	public final Signature2 getParentNode() {
		return openEntryList();
	}

	/**
	 * These fixed answers mean the playlist never grants access and is never root, public or
	 * valid.
	 */
	@Override
	public final boolean hasAccess(ElementKey accessfor) {
		return false;
	};

	@Override
	public final boolean isRootElement() {
		return false;
	}

	@Override
	public final boolean isPublic() {
		return false;
	}

	@Override
	public final boolean isValid() {
		return false;
	}

	@Override
	public final String getDisplayName() {
		return ownerRef.getName();
	}

	@Override
	@SneakyThrows
	public final void assignFrom(Element source) throws ConnectionError {
		// The source must be the element at this playlist's node key; the message lists all three
		// keys.
		assert source.elementKey.equals(getNodeKey()) : getNodeKey()
				+ ", "
				+ elementKey + ", " + source.elementKey;
		GroupRoom me = (GroupRoom) source;
		PrivateKey key = me.getKeyFor(elementKey);
		// Without a private key for this element in the source room, decryption cannot proceed.
		if (key == null)
			throw new ConnectionError(this);
		try {
			SharedMeta meta = (SharedMeta) super.getStorageStrict();
			meta.unlockForUser(this, me.getUser(), key);
		} catch (SerializationException e) {
			// A SerializationException is expected only for a deleted playlist.
			assert isDeleted();
		}
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final void decryptIn(MetaProvider provider) throws ConnectionError {
		try {
			// failAccess always throws, so a non-deleted playlist always reaches the catch,
			// fetches its node's source and decrypts through assignFrom; a deleted one is left as
			// is.
			if (!isDeleted())
				failAccess();
		} catch (ConnectionError e) {
			Element source = provider.getMeta(new KeyPair(getNodeKey()));
			assignFrom(source);
		}
	}

	private void failAccess() throws ConnectionError {
		throw new ConnectionError(this);
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final void addListener(final ElementListener c) {
		try {
			// failAccess throws before the listener is called, so notification happens in the
			// catch after decrypting from the source fetched by getMetaProvider.
			failAccess();
			c.elementArrived(Playlist.this);
		} catch (ConnectionError conn) {
			try {
				Element source = getMetaProvider().getMeta(new KeyPair(getNodeKey()));
				assignFrom(source);
				c.elementArrived(Playlist.this);
			} catch (ConnectionError cause) {
				// On a second failure the listener gets the first error, not the one from the
				// retry.
				c.errorOccurred(conn);
			}
		}
	}

	@Override
	public final short getTypeId() {
		return 6;
	}

	@Override
	public final byte[] getChildTypes() {
		return new byte[] { 15, 18, 27, 26 };
	}

	public final LicenseKey fetchRecord() {
		return properties;
	}

	@Override
	public final boolean shouldCache() {
		return false;
	}

	@Override
	public final int readFields(final ByteBuffer buffer) {
		int basesize = super.readFields(buffer);
		byte c = buffer.get();
		for (int unused = 0; unused < c; unused++) {
			// Tracks arrive as a size followed by that many keys; unknown tags go to addExtraField
			// before readExtraField runs for every field.
			int tmpLen = Serializer.readFieldLength(buffer);
			int fin = buffer.getInt();
			int startPos = buffer.position();
			switch (fin) {
			case 1474622883: {
				int sizes = Serializer.readSize(buffer);
				tracks = new ElementKey[sizes];
				for (int i = 0; i < sizes; i++) {
					tracks[i] = ElementKey.read(buffer);
				}
				break;
			}
			case 3373707:
				ownerRef = IncrementingName.read(buffer);
				break;
			case 780817917:
				label4 = Serializer.readString(buffer);
				break;
			case 825312327:
				ownerInfo = MachineId.read(buffer);
				break;
			case -566947566:
				properties = LicenseKey.fromBytes(buffer);
				break;
			default:
				addExtraField(buffer, tmpLen, fin, basesize);
			}
			readExtraField(buffer, startPos, tmpLen, fin);
		}
		return 1 + basesize;
	}

	@Override
	public final int computeLength(ByteBuffer head, ByteBuffer buffer) {
		int basesize = super.computeLength(head, buffer);
		int start = writeLengthPlaceholder(head);
		int startEx = writeLengthPlaceholder(buffer);
		byte count = 0;
		if (tracks != null) {
			count++;
			// Tracks are the only head field: tag header, count, each key, then the patched
			// length.
			int index = writeHeaderPlaceholder(head, 1474622883);
			Serializer.writeSize(tracks.length, head);
			for (final ElementKey meta : tracks) {
				meta.write(head);
			}
			patchLength(head, index);
		}
		// every field except the tracks goes to the extra buffer
		byte countExtra = 0;
		if (properties != null) {
			countExtra++;
			int cursorExtra = writeHeaderPlaceholder(buffer, -566947566);
			properties.toBytes(buffer);
			patchLength(buffer, cursorExtra);
		}
		if (label4 != null) {
			countExtra++;
			int index = writeHeaderPlaceholder(buffer, 780817917);
			Serializer.writeString(label4, buffer);
			patchLength(buffer, index);
		}
		if (ownerInfo != null) {
			countExtra++;
			int index = writeHeaderPlaceholder(buffer, 825312327);
			ownerInfo.write(buffer);
			patchLength(buffer, index);
		}
		if (ownerRef != null) {
			countExtra++;
			int index = writeHeaderPlaceholder(buffer, 3373707);
			ownerRef.toBytes(buffer);
			patchLength(buffer, index);
		}
		// Each group is closed with its field count; a playlist with tracks, name and label but no
		// license or machine id writes 1 to head and 2 to the extra buffer.
		writeFieldGroup(head, count, start, basesize);
		writeField(buffer, countExtra, startEx, basesize);
		return 1 + basesize;
	}

}
