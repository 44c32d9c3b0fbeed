/*
 * MediaPlayer subclass that plays from a local HTTP stream server on a given port and tracks its
 * own lifecycle in flags. prepareAsync and onPrepared move it from preparing to prepared; start
 * refuses to run before that, and start or stop mark it used. release runs only for a used player
 * that is not yet released or releasing. It hands the actual stop and release to a PlayerReleaser
 * thread, which sets released and notifies waiters.
 */
package com.lanladex.android.streaming;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public final class StreamingMediaPlayer extends MediaPlayer implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Volatile because PlayerReleaser writes these flags on its own thread while other threads
	 * read them.
	 */
	volatile boolean released = false;
	volatile boolean releasing = false;
	private boolean used = false;
	private volatile boolean prepared;
	private volatile boolean preparing;
	private OnPreparedListener preparedListener;
	private OnErrorListener errorListener;
	private final int streamId;

	public StreamingMediaPlayer(int port, int streamId) throws IOException {
		this.streamId = streamId;
		prepared = false;
		// The data source is an HTTP URL on the local host, so the stream server has to listen on
		// this same port.
		String url = "http://" + StreamServer.host("localhost") + ":" + port;
		String message = "setting data source. " + hashCode();
		setDataSource(url);
		String doneMessage = "setting data source. DONE "
				+ hashCode();
		setAudioStreamType(AudioManager.STREAM_MUSIC);

	}

	@Override
	protected final void finalize() {
		new Thread(new PlayerFinalizer(this), "RMediaPlayer finalize").start();
	}

	public final boolean isReleased() {
		return released;
	}

	public final boolean isReleasing() {
		return releasing;
	}

	@Override
	public final void release() {
		String message = "releasing MediaPlayer " + hashCode()
				+ " used:" + used + " released:" + released + " releasing:"
				+ releasing;
		// A player never started or stopped is left alone here, as is one already released or
		// being released; the call simply returns.
		if (!used || released || releasing) {
			String avoidedMessage = "AVOIDED releasing MediaPlayer "
					+ hashCode() + " used:" + used + " released:" + released
					+ " releasing:" + releasing;
			return;
		}
		releasing = true;
		Thread thread = new Thread(new PlayerReleaser(this), "MediaPlayer release");
		thread.start();
	}

	@Override
	public final void prepareAsync() {
		super.prepareAsync();
		preparing = true;
	}

	@Override
	public final void start() {
		if (!prepared) {
			throw new IllegalStateException(
					"start() called but player is not prepared yet. preparing:"
							+ preparing + " mediaplayer:" + hashCode());
		}
		used = true;
		super.start();
	}

	@Override
	public final void stop() {
		used = true;
		super.stop();
	}

	protected final boolean isPrepared() {
		return prepared;
	}

	protected final boolean isPreparing() {
		return preparing;
	}

	// MediaPlayer wrapper methods

	@Override
	public final void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
		// The player registers itself with the base class so onPrepared can set the flags before
		// delegating to the stored listener.
		super.setOnPreparedListener(this);
	}

	@Override
	public final void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
		super.setOnErrorListener(this);
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		prepared = true;
		preparing = false;
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		if (errorListener != null) {
			return errorListener.onError(mp, what, extra);
		}
		// With no listener the error counts as handled; MediaPlayer calls the completion listener
		// only when the error callback returns false.
		return true;
	}

	public final int getStreamId() {
		return streamId;
	}

	// calls MediaPlayer.stop() directly, bypassing the override above
	final void superStop() throws IllegalStateException {
		super.stop();
	}

	// calls MediaPlayer.release() directly, bypassing the override above
	final void superRelease() {
		super.release();
	}

}
