/*
 * Disk cache that also uploads. An upload log tracks which blobs are uploading, a DiskCache named
 * UpCache holds their pieces, and a PieceUploader writes into that store through the base
 * uploader. The upload store is made the parent of the download storage. At construction, an open
 * upload log resumes uploading through an UploadSession; otherwise the writer just finishes
 * startup. Pieces enter the upload log when isCached or recordPiece finds their blob in the index,
 * and createSender announces logged blobs before building a RegisterAccountOp.
 */
package torrent.cache;

import app.blob.PieceUploader;
import app.blob.UploadListener;
import app.blob.UploadSession;
import app.cache2.AbstractCache;
import app.cache2.DiskCache;
import app.events.TaskObserver;
import app.lock.request.Signature2;
import app.ops.DeleterList;
import app.ops.Operation;
import app.ops.RegisterAccountOp;
import app.solrira.FileException;
import app.stream.StreamSource;
import blobs.Blob;
import blobs.Piece;
import block.driver.BlockSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import logging.LoggerHolder;
import logging.LoggerProvider;
import net.talletra.ChannelDispatcher;
import app.platform.PlatformSettings;
import settings.CacheSettings;
import stream.transfer.DigestSource;
import stream.transfer.StreamParser;
import upload.UploadToken;

import java.io.File;
import java.io.IOException;

public class UploadPieceCache extends DiskPieceCache implements UploadCache {
	private app.blob.UploadCache uploadLog;

	private AbstractCache uploadStore;

	protected PieceUploader uploadWriter;

	public UploadPieceCache(CacheSettings settings, ChannelDispatcher dispatcher, BlockSender sender, File root, long maxSize, PlatformSettings platform) throws IOException, InterruptedException, FileException {
		super(settings, dispatcher, sender, root, maxSize);

		this.uploadLog = new app.blob.UploadCache(root);

		new File(root, "pieces.log").getAbsolutePath();

		LoggerProvider lp = LoggerHolder.provider;
		// The logger comes from the shared provider when one is set; otherwise it is a logger
		// named PieceLog.
		Logger pieceLog = lp == null ? LoggerFactory.getLogger("PieceLog") : lp.getLogger();
		// The buffer size setting is parsed as a whole number. No platform or no setting gives -1,
		// and text that is not a number makes Long.parseLong throw.
		String bufferSize = platform == null ? null : platform.getSetting("uploadBufferSizeInGB");
		this.uploadStore = new DiskCache(pieceLog, root, "UpCache", bufferSize == null ? -1 : Long.parseLong(bufferSize));

		super.getDownloadStorage().setParent(uploadStore);
		this.uploadWriter = new PieceUploader(pieceLog, this.uploadStore, this.manager, this.uploadLog);

		// An open upload log resumes uploading at once; the session gets an upload token from
		// getPieceStats and the writer built above.
		if (this.uploadLog.isStoreOpen()) {
			UploadSession uploadSession = new UploadSession(this.uploadLog, this.writer, getPieceStats());
			uploadSession.uploader = this.uploadWriter;
			uploadSession.scheduler.sendChunk(uploadSession, uploadSession.store);
		} else {
			this.uploadWriter.finishStartup();
		}
	}

	@Override
	public final boolean isCached(Piece info) {
		try {
			// A piece whose blob is not uploading counts as cached only when it is indexed and
			// announced, and it is then logged.
			if (!this.uploadLog.isUploading(info)) {					
				Blob file = findIndexEntry(info.getBlobId());
				
				if (file != null && this.uploadWriter.announce(info, file)) {
					this.uploadLog.addUpload(info, file);
				} else {
					return false;
				}
			}
			
			// Reached when the blob was already uploading or has just been announced and logged.
			return true;
		} catch (IOException e) {
			// I/O failures surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void recordPiece(Piece info) {
		// Unlike isCached, this logs the piece without announcing it, and does nothing when the
		// blob is not indexed.
		Blob file = findIndexEntry(info.getBlobId());
		if (file != null) {
			this.uploadLog.addUpload(info, file);
		}
	}

	@Override
	public final Operation createSender(Piece info, DeleterList deletes, byte expirationType, Signature2 proofs) {
		Operation op;

		// A blob in the upload log is announced first. A failed announce is only logged, and the
		// operation is still built, with a token from getPieceStats and the indexed blob.
		if (this.uploadLog.hasUploadFor(info.getBlobId())) {
			Blob file = findIndexEntry(info.getBlobId());
			// Expects the index to hold every logged blob; the assert runs only with assertions
			// enabled.
			assert file != null;

			try {
				if (!this.uploadWriter.announce(info, file)) {
					log.error("Copied item that still needs to be uploaded but is not fully in cache: " + info);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			op = new RegisterAccountOp(info, getPieceStats(), file, deletes, expirationType, proofs);
		} else {
			// A blob not in the upload log gets the plain RegisterOp from DiskPieceCache.
			op = super.createSender(info, deletes, expirationType, proofs);
		}

		return op;
	}

	@Override
	public final void flushPending() {
		this.uploadWriter.close();
	}

	@Override
	public final StreamParser openSession(StreamSource store) throws IOException, InterruptedException {
		// super.openSession is the indexing version, so the resulting blob is also put into the
		// index.
		return super.openSession(null, store, this.uploadWriter, null);
	}

	@Override
	public final StreamParser openUploadSession(TaskObserver http, StreamSource visitor, DigestSource tracker, boolean fullFile) throws IOException, InterruptedException {
		// Same as the disk cache's session, except that pieces go to the upload writer, and
		// full-file pieces are stored first and then sent there, instead of to the base uploader.
		return super.openSession(http, visitor, fullFile ? new UploadCacheDelegate(this) : this.uploadWriter, tracker);
	}

	@Override
	public final void close() {
		// The writer is shut down before the stores it writes into are cleared.
		this.uploadWriter.shutdown();

		super.close();

		this.uploadStore.clear();
	}

	@Override
	protected final UploadToken getPieceStats() {
		try {
			// Each call invokes openStore on the upload log; null is returned while the log is
			// unset.
			return this.uploadLog == null ? null : this.uploadLog.openStore();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void setUploadListener(UploadListener handler) {
		this.uploadLog.setListener(handler);
	}

	@Override
	public final void queueUpload(Piece file) {
		this.uploadWriter.abortBlob(file);
	}
}
