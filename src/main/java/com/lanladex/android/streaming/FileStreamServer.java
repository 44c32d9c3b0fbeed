package com.lanladex.android.streaming;

/**
 * One playlist track being streamed: the local port its StreamServer listens on, the track's
 * index in the playlist, the media player reading from that port, the server, and the thread
 * watching the player's preparation. The current holder is the one playing; the other one
 * prefetches the next track until it is activated.
 */
final class FileStreamServer {

    private final int port;
    private final int fileIndex;
    private volatile boolean current;
    private volatile boolean released;
    private StreamingMediaPlayer player;
    private StreamServer server;
    private Thread thread;
    private StreamLogger logger;

    FileStreamServer(int port, int fileIndex, boolean current) {
        this.port = port;
        this.fileIndex = fileIndex;
        this.current = current;
    }

    final int getPort() {
        return port;
    }

    /** The player streams from this holder's port. */
    final int getStreamId() {
        return port;
    }

    final int getIndex() {
        return fileIndex;
    }

    final int getFileIndex() {
        return fileIndex;
    }

    final boolean isCurrent() {
        return current;
    }

    /** Makes a prefetching holder the one that plays. */
    final void activate() {
        current = true;
    }

    final boolean isReleased() {
        return released;
    }

    final synchronized StreamingMediaPlayer getPlayer() {
        return player;
    }

    final synchronized void setPlayer(StreamingMediaPlayer player) {
        this.player = player;
    }

    final synchronized StreamServer getServer() {
        return server;
    }

    final synchronized void setServer(StreamServer server) {
        this.server = server;
    }

    final void setStreamServer(StreamServer server) {
        setServer(server);
    }

    final synchronized Thread getThread() {
        return thread;
    }

    final synchronized void setThread(Thread thread) {
        this.thread = thread;
    }

    final void setLogger(StreamLogger logger) {
        this.logger = logger;
    }

    /** Stops serving: the server and the thread watching the player end; the player stays. */
    final void stop() {
        MusicService.releaseFileServer(this);
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Releases the player, stops the server and its logger, and stops the watching thread; the
     * holder is not used again afterwards.
     */
    final void release() {
        released = true;
        current = false;
        StreamingMediaPlayer p;
        Thread t;
        synchronized (this) {
            p = player;
            player = null;
            t = thread;
            thread = null;
        }
        if (p != null) {
            p.release();
        }
        MusicService.releaseFileServer(this);
        if (logger != null) {
            logger.closed = true;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public final String toString() {
        return "FileStreamServer[port=" + port + " index=" + fileIndex + " current=" + current + " released=" + released + "]";
    }
}
