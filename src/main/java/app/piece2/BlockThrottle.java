/*
 * Paces block work against a per-second rate read from cache settings, and serves as an upload
 * callback. The constructor starts the schedule at the current time. Each advance call pushes the
 * next allowed time forward by a fixed amount, and getDelayMillis reports how long remains until
 * then. accept tells the observer the task is complete and then sleeps for that delay.
 */
package app.piece2;

import app.events.TaskObserver;
import app.blob.UploadCallback;
import lombok.SneakyThrows;
import settings.CacheSettings;
import sys.Time;

public class BlockThrottle implements UploadCallback {
    private CacheSettings rateSource;
    private int baseRate = 25_000;

    private long nextAllowedTime;
    private long intervalNanos;
    private int rateValue;
    private boolean throttled;
    private boolean paused;

    public BlockThrottle(final CacheSettings rateSource) {
        assert rateSource != null;

        this.rateSource = rateSource;
        this.nextAllowedTime = Time.nanoTime();
        refreshRate();
    }

    private void refreshRate() {
        throttled = rateSource.isCacheEnabled();
        rateValue = rateSource.getMaxCacheSize();
        // The rate never drops below baseRate, so the divisor is at least 25,000. A max cache size
        // of 10,000 still gives 1e9 / 25,000 = 40,000 ns per unit.
        intervalNanos = 1_000_000_000L / Math.max(baseRate, rateValue);
    }

    public final long getDelayMillis() {
        long delay = 0;

        // A paused throttle waits a flat 300 ms, checked ahead of the throttled case.
        if (paused) {
            delay = 300;
        }
        else if (throttled) {
            final long now = Time.nanoTime();
            // Once the schedule has fallen behind the clock, it is pulled up to now so idle time
            // cannot build up a burst allowance. Otherwise the gap is rounded down to whole
            // milliseconds.
            if (now >= nextAllowedTime) {
                nextAllowedTime = now;
            }
            else {
                delay = (nextAllowedTime - now) / 1_000_000L;
            }
        }
        else {
            // Unthrottled callers get no delay and only yield the thread.
            Thread.yield();
        }
        return delay;
    }

    public final void advance() {
        // Settings are rechecked on every step, so a changed size or enabled flag takes effect
        // without building a new throttle.
        if (rateSource.getMaxCacheSize() != rateValue || rateSource.isCacheEnabled() != throttled) {
            refreshRate();
        }
        // Each call charges 128 KiB worth of intervals: at 25,000 per second that is 131,072 ×
        // 40,000 ns, about 5.2 s.
        nextAllowedTime += 128 * 1024 * intervalNanos;
    }

    @Override
    @SneakyThrows
    public final void accept(final TaskObserver tracker) {
        tracker.onComplete();
        Thread.sleep(getDelayMillis());
    }
}
