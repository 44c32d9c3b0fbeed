/*
 * Shared base for the piece caches. The constructor wires two message dispatchers over one channel
 * dispatcher, a throttle, an uploader and a block reader, and picks simpler parts when
 * Flags.slowMode is set. A reader joins a piece source from createPieceSink with the block reader
 * from getWriteCache, and subclasses override both. A session wraps a StreamParser around a
 * progress entry. Operations for the remote side (DeleteOp, RegisterAccountOp) are built here, and
 * flag and toggle events go out through the request dispatcher.
 */
package torrent.cache;

import app.cache.segment.LazyPieceSource;
import app.cache.segment.PieceSource;
import app.cache.segment.SegmentReader;
import app.cache2.CacheBackend;
import app.events.TaskObserver;
import app.lock.request.Signature2;
import app.ops.DeleteOp;
import app.ops.DeleterList;
import app.ops.Operation;
import app.ops.RegisterAccountOp;
import app.ops.RegisterOp;
import app.piece.PieceVerifier;
import app.piece2.BlockReader;
import app.piece2.BlockThrottle;
import app.piece2.CachedBlockReader;
import app.piece2.Downloader;
import app.security.SymmetricKey;
import app.stream.StreamSource;
import blobs.NoThrottle;
import blobs.Piece;
import blobs.Throttle;
import block.driver.BlockSender;
import request.BooleanCallback;
import request.FlagCallback;
import request.MessageDispatcher;
import request.RequestDispatcher;
import app.blob.UploadCallback;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ByteCountListener;
import net.talletra.ChannelDispatcher;
import pieces.transfer.PieceUploader;
import settings.CacheSettings;
import stream.transfer.DigestSource;
import stream.transfer.ProgressNotifier;
import stream.transfer.ProgressTracker;
import stream.transfer.StreamParser;
import upload.UploadToken;
import visitor.MessageVisitor;

import java.io.IOException;

public class BasePieceCache implements TorrentCache {
	protected static final Logger log = LoggerFactory.getLogger(BasePieceCache.class);

	private final CacheBackend storage;

	protected final RequestDispatcher writer;
	
	protected final BlockSender tracker;

	protected final MessageVisitor source;

	private final UploadCallback store;
	
	private final UploadCallback fallbackStore;

	final PieceUploader manager;
	
	private final ProgressNotifier sessionFactory;

	private final BlockReader writeCache;

	@Override
	public final Operation createSender(Piece piece, Signature2 signature) {
		return new DeleteOp(piece, signature);
	}

	protected BasePieceCache(CacheBackend storage, CacheSettings settings, ChannelDispatcher dispatcher, BlockSender sender) {
		this.storage = storage;

		// Two dispatchers share the channel dispatcher. This one sends requests and events; the
		// visitor-based one below goes to the uploader and to piece sources.
		this.writer = new MessageDispatcher(dispatcher);

		this.tracker = sender;
		
		this.source = new visitor.MessageDispatcher(dispatcher);

		// In slow mode uploads run without a throttle; otherwise the throttle is configured from
		// the settings.
		if (Flags.slowMode) {
			this.store = new NoThrottle();
		} else {
			this.store = new Throttle(settings);
		}

		// Built in every mode, but used only by the Downloader branch below.
		this.fallbackStore = new BlockThrottle(settings);

		this.manager = new PieceUploader(source, tracker, store);

		this.sessionFactory = new ProgressNotifier();

		// In slow mode blocks are read straight from storage through a cache-backed reader.
		// Otherwise a Downloader fetches them through the tracker, throttled by the fallback
		// throttle; the cast holds because that field was just given a BlockThrottle.
		if (Flags.slowMode) {
			this.writeCache = new CachedBlockReader(storage);
		} else {
			this.writeCache = new Downloader(storage, tracker, (BlockThrottle)fallbackStore);
		}
	}

	/**
	 * Overridable because openReader goes through this method, so a subclass can supply another
	 * reader without touching the field.
	 */
	protected BlockReader getWriteCache() {
		return writeCache;
	}
	
	protected final PieceUploader getManager() {
		return manager;
	}

	@Override
	public final void attachManager(ByteCountListener listener) {
		this.manager.setProgress(listener);
	}

	/**
	 * Registers the source with the progress notifier and then builds the parser. The finally
	 * block calls finish on the progress entry on every exit path, including when the StreamParser
	 * constructor throws.
	 */
	protected StreamParser openSession(TaskObserver http, StreamSource visitor,
			PieceVerifier delegate, DigestSource tracker) throws IOException, InterruptedException {
		ProgressTracker progressTracker = this.sessionFactory.addEntry(visitor);
		try {
			return new StreamParser(http, progressTracker, delegate, tracker);
		} finally {
			progressTracker.finish();
		}
	}

	public final RegisterOp createUploadSender(Piece info, StreamParser session,
			DeleterList deletes, byte expiration, Signature2 proofs) {
		// Runs only with assertions enabled, and checks that the session was opened for the same
		// blob as the piece.
		assert info.getBlobId().equals(session.getFileStats());

		// The session is tied to the piece before its result is read into the operation.
		session.setReference(info);

		return new RegisterAccountOp(info, getPieceStats(), session.getResult(), deletes, expiration, proofs);
	}

	/**
	 * The base cache has no upload token, so RegisterAccountOp receives null unless a subclass
	 * overrides this.
	 */
	protected UploadToken getPieceStats() {
		return null;
	}

	@Override
	public final void recordEvent(BooleanCallback callback, Piece datum) {
		this.writer.sendFlag(callback, datum);
	}

	@Override
	public final void recordEvent(FlagCallback callback, Piece datum) {
		this.writer.sendToggle(callback, datum);
	}

	@Override
	public final SegmentReader openReader(Piece info, SymmetricKey key, long salt) {
		// Both helpers are overridable; in the disk cache they return an index-aware sink and the
		// caching store.
		return new SegmentReader(createPieceSink(info), getWriteCache(), key, salt);
	}

	protected PieceSource createPieceSink(Piece info) {
		return new LazyPieceSource(this.writer, this.source, info);
	}

	protected CacheBackend getStorage() {
		return this.storage;
	}

	/**
	 * Only the backend is cleared here; subclasses clear their own stores after calling this.
	 */
	@Override
	public void close() {
		this.storage.clear();
	}

	@Override
	public final void flush() {
		this.manager.initHttp();
	}
	
}
