/*
 * Download-side cache operations on top of TorrentCache: storing whole blobs, reporting completion
 * and space, resizing, building register and seed operations, and opening parse sessions.
 */
package torrent.cache;

import app.events.TaskObserver;
import app.lock.request.Signature2;
import app.ops.DeleterList;
import app.ops.Operation;
import app.security.SymmetricKey;
import app.stream.StreamSource;
import blobs.BlobId;
import blobs.Piece;
import stream.transfer.DigestSource;
import stream.transfer.StreamParser;

import java.io.File;
import java.io.IOException;

public interface DownloadCache extends TorrentCache {

	Operation createSender(Piece info, DeleterList deletes, byte expirationType, Signature2 proofs);

	void setMaxSize(long i);

	void storePiece(BlobId uhash, SymmetricKey key, File content);

	double getCompletion(BlobId uhash);

	long getCacheSize();

	void cleanup();

	long getSpaceUsed();

	Operation createSeedSender(Piece info, byte expirationType,	Signature2 proofs);

	/**
	 * fullFile chooses whether each finished piece's blocks are also kept in cache storage;
	 * DiskPieceCache sends such sessions through DiskCacheDelegate.
	 */
	StreamParser openSession(TaskObserver http, StreamSource visitor,
			DigestSource tracker, boolean fullFile) throws IOException, InterruptedException;

}
