/*
 * Pairs a long timestamp with a Period, both public and final; toString joins them with a space,
 * for example "1000 DAY".
 */
package app.access;

/**
 * A value with a timestamp.
 */
public final class TimedValue {

    public final long timestamp;
    public final Period payload;

    public TimedValue(final long timestamp, final Period query) {
        this.timestamp = timestamp;
        this.payload = query;
    }

    @Override
    public final String toString() {
        return Long.toString(timestamp) + " " + payload;
    }
}
