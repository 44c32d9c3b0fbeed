/*
 * Generates one KeyPair on a low-priority thread that the constructor starts; awaitKeyPair blocks
 * until it is ready. Because run holds the monitor during generation, callers wait until it
 * returns.
 */
package app.crypto;

public final class KeyPairGeneratorThread extends Thread {
    private KeyPair keyPair;

    public KeyPairGeneratorThread() {
        super("Key Pair Generator");
        setPriority(MIN_PRIORITY);
        start();
    }

    @Override
    public final synchronized void run() {
        keyPair = new KeyPair();
        notifyAll();
    }

    public final synchronized KeyPair awaitKeyPair() throws InterruptedException {
        while (keyPair == null) {
            wait();
        }
        return keyPair;
    }
}
