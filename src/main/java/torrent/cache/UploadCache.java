/*
 * Upload-side contract that combines the download cache with cache status queries. It adds upload
 * sessions, upload register operations, an upload listener, and per-piece recording and queueing.
 */
package torrent.cache;

import app.blob.UploadListener;
import app.events.TaskObserver;
import app.lock.request.Signature2;
import app.ops.DeleterList;
import app.ops.Operation;
import app.ops.RegisterOp;
import app.stream.StreamSource;
import blobs.Piece;
import stream.transfer.DigestSource;
import stream.transfer.StreamParser;

import java.io.IOException;

public interface UploadCache extends DownloadCache, CacheStatusQuery {

	/**
	 * Opens a session with no observer and no digest source; UploadPieceCache passes null for
	 * both.
	 */
	StreamParser openSession(app.stream.StreamSource store) throws IOException, InterruptedException;

	RegisterOp createUploadSender(Piece info, StreamParser session, DeleterList deletes, byte expiration, Signature2 proofs);

	/**
	 * In UploadPieceCache the operation must be a DeleteOp, which receives the proofs.
	 */
	void createSender(Operation upload, Signature2 sender);

	void setUploadListener(UploadListener instance);
	
	StreamParser openUploadSession(TaskObserver http, StreamSource visitor,
			DigestSource tracker, boolean fullFile) throws IOException, InterruptedException;

	void recordPiece(Piece info);

	void queueUpload(Piece info);

}
