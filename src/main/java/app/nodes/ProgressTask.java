package app.nodes;

import app.access.KeyPair;

/**
 * Fetches the root element again
 */
final class ProgressTask implements Runnable {
    final ProgressCallback owner;

    ProgressTask(ProgressCallback callback) {
        owner = callback;
    }

    @Override
    public final void run() {
        // try and re-run the root load listener
        owner.owner.session.getFetcher().requestMetaWithCallback(null,
                new KeyPair(owner.owner.root),
                owner.owner.queueListener);
    }
}
