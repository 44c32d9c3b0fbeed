package standin.storage;

import app.block.Block;
import app.block.Digest;
import app.block.SignedHeader;
import app.codec2.Serializer;
import app.ops.Operation;
import app.ops.RegisterAccountOp;
import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceSet;
import app.piece.PieceTable;
import app.piece.UploadPermission;
import block.message.Block0Message;
import block.message.BlockConfirmationMessage;
import blobs.Blob;
import blobs.BlobId;
import blobs.BlobLocator;
import blobs.Piece;
import blobs.PieceEntry;
import hashing.Hash160;
import message.pieces.BooleanValueMessage;
import message.pieces.BytesMessage;
import message.pieces.PieceBytesMessage;
import message.pieces.UploadPermissionMessage;
import message2.ChangeSet;
import store.content.Content;
import wire.message.BooleanMessageValue;
import wire.message.BooleanPayloadValue;
import wire.message.PieceLocationMessage;
import wire.message.PieceRequestMessage;
import wire.message.SingleBlobMessage;
import messages3.BooleanPairPayload;
import messages3.BooleanPayload;
import messages3.BytePayload;
import messages3.LazyLoadPayload;
import messages3.SignaturePayload;
import messages3.TriggerPayload;
import net.jalriro.address.ServerType;
import rpc.errors.RemoteException;
import upload.protocol.UploadItem;
import upload.protocol.UploadListMessage;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage stand-in's transfer kinds (see {@link StorageStandIn}). Files of up to 300 KB travel
 * whole in the content kinds, under the hash of their encrypted bytes: an upload the commit reply
 * asked for (24), a direct store (22), a download (4) and the list of uploads still asked for (32).
 * Larger files travel as blobs of pieces of 32 blocks of 128 KB: the piece kinds tell which blocks
 * of a piece are missing (10), give the permission to upload them (22), take the block
 * confirmations (12) and tell whether a piece is whole (20); the block proxy kinds store a block
 * and confirm it (2) and serve it back by its digest (0); the blob kinds serve a blob that a commit
 * registered (14) and where its pieces' blocks are (18, 10). All on this one server, which is also
 * the block proxy (setting lanladex.serverAddresses.blockproxy, data center testnet1). What clients
 * send is kept here and served back; permissions and confirmations are signed with SHA-256 over a
 * secret of this server.
 */
public final class TransferKinds {

	static final byte CONTENT = (byte) ServerType.CONTENT.ordinal();
	static final byte PIECE = (byte) ServerType.PIECE.ordinal();
	static final byte BLOB = (byte) ServerType.BLOB.ordinal();
	static final byte BLOCKPROXY = (byte) ServerType.BLOCKPROXY.ordinal();

	private final byte[] secret = new byte[16];

	/** Stored blocks by their digest. */
	public final Map<Digest, Block> blocks = new ConcurrentHashMap<>();

	/** The block layout of each piece, as its uploader gave it. */
	final Map<PieceHash, PieceSet> pieces = new ConcurrentHashMap<>();

	/** The confirmed blocks of each piece: block index to digest. */
	final Map<PieceHash, Map<Byte, Digest>> confirmed = new ConcurrentHashMap<>();

	/** Blobs that commits registered. */
	public final Map<BlobId, Blob> blobs = new ConcurrentHashMap<>();

	/** Encrypted file contents by their hash. */
	public final Map<Hash160, byte[]> contents = new ConcurrentHashMap<>();

	/** Registered blobs by the locator their HTTP downloads name (/enccontents/<locator>). */
	final Map<String, BlobId> locators = new ConcurrentHashMap<>();

	/** Uploads that commit replies asked for and that have not come yet, by content hash. */
	final Map<Hash160, UploadItem> pending = new ConcurrentHashMap<>();

	static TransferKinds register(StorageStandIn s) {
		TransferKinds t = new TransferKinds();
		// LazyLoadMessage (24) -> LazyLoadPayload (25): the bytes of an upload the commit asked for.
		s.register(CONTENT, (byte) 24, call -> {
			Hash160 key = call.in.get() == 0 ? null : Hash160.read(call.in);
			if (call.in.get() != 0) {
				byte[] bytes = new byte[call.in.getInt()];
				call.in.get(bytes);
				t.store(key, bytes);
			}
			call.reply(new LazyLoadPayload());
		});
		// ByteArrayMessage (22) -> TriggerPayload (23): the bytes, stored before the commit.
		s.register(CONTENT, (byte) 22, call -> {
			byte[] bytes = null;
			if (call.in.get() != 0) {
				bytes = new byte[Serializer.readLength(call.in)];
				call.in.get(bytes);
			}
			Hash160 key = call.in.get() == 0 ? null : Hash160.read(call.in);
			t.store(key, bytes);
			call.reply(new TriggerPayload());
		});
		// HashKeyMessage (4) -> BytePayload (5): the stored bytes of a content.
		s.register(CONTENT, (byte) 4, call -> {
			Hash160 key = call.in.get() == 0 ? null : Hash160.read(call.in);
			byte[] bytes = key == null ? null : t.contents.get(key);
			if (bytes == null) {
				throw new RemoteException("storage stand-in: no content " + key);
			}
			call.reply(new BytePayload(bytes));
		});
		// BooleanPairMessage (46) -> BooleanPairPayload (47): whether the content is here (and so final).
		s.register(CONTENT, (byte) 46, call -> {
			boolean here = call.in.get() != 0 && t.contents.containsKey(Hash160.read(call.in));
			call.reply(new BooleanPairPayload(here, here));
		});
		// KeyedDescriptorMessage (26) -> BooleanPayload (27): whether the content is here or still
		// on its way (an upload a commit reply asked for); false tells the app it is missing.
		s.register(CONTENT, (byte) 26, call -> {
			if (call.in.get() != 0) {
				app.access.KeyPair.read(call.in);
			}
			Content content = call.in.get() == 0 ? null : Content.fromBuffer(call.in);
			call.reply(new BooleanPayload(content != null
					&& (t.contents.containsKey(content.key) || t.pending.containsKey(content.key))));
		});
		// SignatureMessage (32) -> SignaturePayload (33): the uploads still asked for.
		s.register(CONTENT, (byte) 32, call -> call.reply(new SignaturePayload(t.pendingList())));
		new java.security.SecureRandom().nextBytes(t.secret);
		t.registerPieces(s);
		t.registerBlocks(s);
		t.registerBlobs(s);
		return t;
	}

	private void registerPieces(StorageStandIn s) {
		// PieceIdMessage (10) -> BytesMessage (11): the indexes of the blocks still missing.
		s.register(PIECE, (byte) 10, call -> {
			byte present = Serializer.readByte(call.in);
			PieceHash piece = call.in.get() == 0 ? null : PieceHash.read(call.in);
			call.reply(new BytesMessage(missing(piece, present)));
		});
		// ErasurePieceMessage (22) -> UploadPermissionMessage (23): keys and boxes for the missing blocks.
		s.register(PIECE, (byte) 22, call -> {
			PieceSet set = call.in.get() == 0 ? null : PieceSet.read(call.in);
			PieceHash piece = call.in.get() == 0 ? null : PieceHash.read(call.in);
			pieces.put(piece, set);
			byte[] indexes = missing(piece, set.getPieceHashes().countPresent());
			ByteBuffer out = ByteBuffer.allocate(4096);
			out.put((byte) 1);
			piece.write(out);
			set.write(out);
			out.put((byte) indexes.length).put(indexes);
			for (byte index : indexes) {
				out.putInt(index); // shard: data center 0 (testnet1), the block's index
				out.put((byte) 1).putShort(index); // box
			}
			byte[] proof = sign(piece.getHash().getBytes());
			out.put((byte) proof.length).put(proof);
			out.flip();
			call.reply(new UploadPermissionMessage(UploadPermission.readFrom(out)));
		});
		// PieceBlocksMessage (12) -> PieceBytesMessage (13): records the confirmed blocks; what is still missing.
		s.register(PIECE, (byte) 12, call -> {
			List<SignedHeader> headers = new ArrayList<>();
			if (call.in.get() != 0) {
				for (int i = Serializer.readCompactInt(call.in); i > 0; i--) {
					headers.add(SignedHeader.read(call.in));
				}
			}
			PieceHash piece = call.in.get() == 0 ? null : PieceHash.read(call.in);
			for (SignedHeader header : headers) {
				ByteBuffer h = ByteBuffer.allocate(70);
				header.write(h);
				byte[] bytes = h.array();
				if (!MessageDigest.isEqual(sign(java.util.Arrays.copyOf(bytes, 38)), java.util.Arrays.copyOfRange(bytes, 38, 70))) {
					throw new RemoteException("storage stand-in: block confirmation not signed here");
				}
				PieceHash of = PieceHash.read(ByteBuffer.wrap(bytes, 6, 20));
				Digest digest = Digest.read(ByteBuffer.wrap(bytes, 26, 10));
				confirmed.computeIfAbsent(of, k -> new ConcurrentHashMap<>()).put(bytes[37], digest);
			}
			PieceSet set = pieces.get(piece);
			call.reply(new PieceBytesMessage(missing(piece, set == null ? 0 : set.getPieceHashes().countPresent())));
		});
		// BooleanRequestMessage (20) -> BooleanValueMessage (21): whether every block of the piece is here.
		s.register(PIECE, (byte) 20, call -> {
			PieceHash piece = call.in.get() == 0 ? null : PieceHash.read(call.in);
			PieceSet set = pieces.get(piece);
			call.reply(new BooleanValueMessage(set != null && missing(piece, set.getPieceHashes().countPresent()).length == 0));
		});
	}

	private void registerBlocks(StorageStandIn s) {
		// PieceUploadMessage (2) -> BlockConfirmationMessage (3): keeps the block, signs its header.
		s.register(BLOCKPROXY, (byte) 2, call -> {
			Block block = call.in.get() == 0 ? null : Block.read(call.in);
			int shard = call.in.get() == 0 ? -1 : call.in.getInt();
			byte index = Serializer.readByte(call.in);
			UploadPermission permit = call.in.get() == 0 ? null : UploadPermission.readFrom(call.in);
			if (block == null || permit == null || permit.findBlockKey(index) == null) {
				throw new RemoteException("storage stand-in: block upload without permission");
			}
			ByteBuffer permitBytes = ByteBuffer.allocate(4096);
			permit.writeTo(permitBytes);
			PieceHash piece = PieceHash.read(ByteBuffer.wrap(permitBytes.array(), 1, 20));
			Digest digest = block.digest();
			blocks.put(digest, block);
			ByteBuffer header = ByteBuffer.allocate(70);
			header.put((byte) 1).put((byte) 0).putInt(shard);
			piece.write(header);
			digest.write(header);
			header.putShort(index);
			header.put(sign(java.util.Arrays.copyOf(header.array(), 38)));
			header.flip();
			call.reply(new BlockConfirmationMessage(SignedHeader.read(header)));
		});
		// PieceRequestMessage (0) -> Block0Message (1): the stored block of that digest.
		s.register(BLOCKPROXY, (byte) 0, call -> {
			Digest digest = call.in.get() == 0 ? null : Digest.read(call.in);
			Block block = digest == null ? null : blocks.get(digest);
			if (block == null) {
				throw new RemoteException("storage stand-in: no block " + digest);
			}
			call.reply(new Block0Message(block));
		});
	}

	private void registerBlobs(StorageStandIn s) {
		// BlobBooleanMessage (0) -> BooleanMessageValue (1): whether the blob is registered and its
		// pieces whole; BlobBooleanPayload (28) -> BooleanPayloadValue (29): whether it is here or
		// still on its way (registered by a commit); false tells the app it is missing.
		s.register(BLOB, (byte) 0, call -> call.reply(new BooleanMessageValue(whole(call.in))));
		s.register(BLOB, (byte) 28, call -> call.reply(new BooleanPayloadValue(
				call.in.get() != 0 && blobs.containsKey(Piece.read(call.in).getBlobId()))));
		// BlobIdMessage (14) -> SingleBlobMessage (15): the registered blob.
		s.register(BLOB, (byte) 14, call -> call.reply(new SingleBlobMessage(blob(Piece.read(skip(call.in))))));
		// PieceIdMessage (18) -> PieceLocationMessage (19): where a piece's blocks are.
		s.register(BLOB, (byte) 18, call -> {
			Piece id = call.in.get() == 0 ? null : Piece.read(call.in);
			PieceHash piece = call.in.get() == 0 ? null : PieceHash.read(call.in);
			blob(id);
			call.reply(new PieceLocationMessage(entry(id), permission(piece), table(piece)));
		});
		// BlobDescriptorMessage (10) -> PieceRequestMessage (11): the blob and where its piece's blocks are.
		s.register(BLOB, (byte) 10, call -> {
			Piece id = call.in.get() == 0 ? null : Piece.read(call.in);
			Blob blob = blob(id);
			PieceHash piece = blob.getPiece(Serializer.readInt(call.in));
			call.reply(new PieceRequestMessage(entry(id), blob, permission(piece), table(piece)));
		});
	}

	/**
	 * The file store's HTTP side on this port (the app's block downloads, setting
	 * httpDownloadHost): GET /enccontents/<locator> with a Range of one 128 KB block answers that
	 * block of the blob as its uploader stored it, 404 for anything else.
	 */
	void serveHttp(byte[] start, java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
		java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(
				new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(start), in), java.nio.charset.StandardCharsets.ISO_8859_1));
		String path = lines.readLine().split(" ")[1];
		long from = -1;
		for (String line = lines.readLine(); line != null && !line.isEmpty(); line = lines.readLine()) {
			if (line.toLowerCase(java.util.Locale.ROOT).startsWith("range: bytes=")) {
				from = Long.parseLong(line.substring(13, line.indexOf('-', 13)));
			}
		}
		BlobId id = path.startsWith("/enccontents/") ? locators.get(path.substring(13)) : null;
		Block block = null;
		if (id != null && from >= 0 && blobs.containsKey(id)) {
			int index = (int) (from / 131072);
			PieceSet set = pieces.get(blobs.get(id).getPiece(index / 32));
			block = set == null ? null : blocks.get(set.getHash((byte) (index % 32)));
		}
		byte[] body = block == null ? new byte[0] : block.getData();
		out.write(((block == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 206 Partial Content") + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private boolean whole(ByteBuffer in) {
		return in.get() != 0 && isWhole(Piece.read(in).getBlobId());
	}

	/** Whether a commit registered the blob and every block of its pieces is confirmed here. */
	public boolean isWhole(BlobId id) {
		Blob blob = blobs.get(id);
		if (blob == null) {
			return false;
		}
		for (int i = 0; true; i++) {
			PieceHash piece;
			try {
				piece = blob.getPiece(i);
			} catch (IndexOutOfBoundsException end) {
				return true;
			}
			PieceSet set = pieces.get(piece);
			if (set == null || missing(piece, set.getPieceHashes().countPresent()).length > 0) {
				return false;
			}
		}
	}

	private static ByteBuffer skip(ByteBuffer in) throws RemoteException {
		if (in.get() == 0) {
			throw new RemoteException("storage stand-in: no blob named");
		}
		return in;
	}

	private Blob blob(Piece id) throws RemoteException {
		Blob blob = id == null ? null : blobs.get(id.getBlobId());
		if (blob == null) {
			throw new RemoteException("storage stand-in: no blob " + id);
		}
		return blob;
	}

	/** The indexes of the first present blocks of the piece that no confirmation covers yet. */
	private byte[] missing(PieceHash piece, int present) {
		Map<Byte, Digest> have = piece == null ? null : confirmed.get(piece);
		PieceSet set = piece == null ? null : pieces.get(piece);
		ByteBuffer out = ByteBuffer.allocate(64);
		for (byte i = 0; i < present; i++) {
			Digest wanted = set == null ? null : set.getHash(i);
			if (have == null || !have.containsKey(i) || (wanted != null && !wanted.equals(have.get(i)))) {
				out.put(i);
			}
		}
		return java.util.Arrays.copyOf(out.array(), out.position());
	}

	private PieceEntry entry(Piece id) {
		ByteBuffer out = ByteBuffer.allocate(4096);
		out.put((byte) 1);
		id.writeTo(out);
		out.putLong(0L);
		ByteBuffer idBytes = ByteBuffer.allocate(4096);
		id.writeTo(idBytes);
		byte[] proof = sign(java.util.Arrays.copyOf(idBytes.array(), idBytes.position()));
		out.put((byte) proof.length).put(proof);
		out.flip();
		return PieceEntry.read(out);
	}

	private PieceDownloadPermission permission(PieceHash piece) {
		return PieceDownloadPermission.read(ByteBuffer.wrap(sign(piece.getHash().getBytes())));
	}

	/** Each block of the piece under the shard its upload permission named (its index). */
	private PieceTable table(PieceHash piece) throws RemoteException {
		PieceSet set = pieces.get(piece);
		if (set == null) {
			throw new RemoteException("storage stand-in: no piece " + piece);
		}
		ByteBuffer out = ByteBuffer.allocate(8192);
		out.put((byte) 1);
		set.write(out);
		for (int i = 0; i < set.getPieceCount(); i++) {
			out.putShort((short) 0).putInt(i);
		}
		out.flip();
		return PieceTable.read(out);
	}

	private byte[] sign(byte[] data) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(secret);
			return sha.digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void store(Hash160 key, byte[] bytes) throws RemoteException {
		if (key == null || bytes == null) {
			throw new RemoteException("storage stand-in: upload without key or bytes");
		}
		contents.put(key, bytes);
		pending.remove(key);
	}

	/**
	 * What a commit's completion hook means here: the blobs it registers are kept, and the contents
	 * it references that travel whole (type 2) and are not here yet are the uploads its reply asks
	 * for (null for none); they stay asked for until they come.
	 */
	@SuppressWarnings("unchecked")
	UploadListMessage commit(ChangeSet set) throws ReflectiveOperationException {
		if (set == null) {
			return null;
		}
		set.forEachTyped(op -> {
			if (op instanceof RegisterAccountOp) {
				try {
					Piece header = ((Operation) op).getHeader();
					blobs.put(header.getBlobId(), (Blob) field(op, RegisterAccountOp.class, "target"));
					locators.put(new BlobLocator(header).encode(), header.getBlobId());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		List<Content> contents = (List<Content>) field(set, ChangeSet.class, "contents");
		List<app.access.Reference> references = (List<app.access.Reference>) field(set, ChangeSet.class, "references");
		ArrayList<UploadItem> uploads = new ArrayList<>();
		for (int i = 0; contents != null && i < contents.size(); i++) {
			Content content = contents.get(i);
			if (content.getType() == 2 && !this.contents.containsKey(content.key)) {
				UploadItem item = new UploadItem((app.access.KeyPair) references.get(i).getSecondary(), content, false);
				pending.put(content.key, item);
				uploads.add(item);
			}
		}
		return uploads.isEmpty() ? null : list(uploads);
	}

	/**
	 * The reply to a commit whose state (its transaction's hooks) comes next in the request: its
	 * header lists the uploads that {@link #commit} asks for.
	 */
	app.queue.MetaTransactionResponse response(ByteBuffer state) throws ReflectiveOperationException {
		app.queue.MetaTransactionResponse response = new app.queue.MetaTransactionResponse();
		if (state.get() == 0) {
			return response;
		}
		Object hooks = app.serial.reader.BaseMessage.deserialize(state);
		UploadListMessage uploads = commit((ChangeSet) field(hooks, app.queue.StateMessage.class, "extra"));
		if (uploads != null) {
			response.header = new app.queue.MetaTransactionData();
			Field metadata = app.queue.MetaTransactionData.class.getDeclaredField("metadata");
			metadata.setAccessible(true);
			metadata.set(response.header, uploads);
		}
		return response;
	}

	private static Object field(Object of, Class<?> in, String name) throws ReflectiveOperationException {
		Field field = in.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	UploadListMessage pendingList() throws ReflectiveOperationException {
		return list(new ArrayList<>(pending.values()));
	}

	/** UploadListMessage is only ever read by the client, so it has no setter for its list. */
	private static UploadListMessage list(ArrayList<UploadItem> uploads) throws ReflectiveOperationException {
		UploadListMessage list = new UploadListMessage();
		Field field = UploadListMessage.class.getDeclaredField("uploads");
		field.setAccessible(true);
		field.set(list, uploads);
		return list;
	}
}
