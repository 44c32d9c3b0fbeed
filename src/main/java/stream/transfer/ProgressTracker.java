/*
 * Counts the bytes processed for one StreamSource and turns them into a whole-number percentage.
 * It reports to its ProgressNotifier only when that percentage changes, and finish removes it from
 * the notifier.
 */
package stream.transfer;

import app.stream.StreamSource;

public class ProgressTracker {
    private long bytesDone;
    private final ProgressNotifier tracker;
    private final StreamSource source;
    private byte percent;
    private long total;

    public ProgressTracker(ProgressNotifier paramProgressNotifier, StreamSource paramStreamSource) {
        tracker = paramProgressNotifier;
        source = paramStreamSource;
        percent = 0;
        // Kept at least 1 so the percentage calculation never divides by zero, even for an empty
        // source.
        total = Math.max(1L, paramStreamSource.getLength());
    }

    public final void addBytes(int paramInt) {
        bytesDone += paramInt;
        byte b;
        // If more bytes arrive than expected, total doubles until it covers them, which keeps
        // percent at most 100: with total 1000 and 1500 bytes done, total becomes 2000 and percent
        // becomes 75.
        for (; bytesDone > total; ) {
            total <<= 1;
        }
        b = (byte) (int) (100L * bytesDone / total);
        assert (b <= 100);
        // Adding 5 bytes at a time to a total of 1000 notifies only at every 10th byte.
        if (b != percent) {
            percent = b;
            tracker.notifyUpdate(this);
        }
    }

    public final StreamSource getSource() {
        return source;
    }

    public final void finish() {
        tracker.removeEntry(this);
    }

    @Override
    public String toString() {
        return source + ": " + percent + "%";
    }
}
