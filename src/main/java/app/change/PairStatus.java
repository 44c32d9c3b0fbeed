/*
 * The status of one side of a pair relation. It is encoded on the wire as a single byte holding
 * its ordinal, so reordering or inserting constants changes the encoding.
 */
package app.change;

import java.nio.ByteBuffer;

public enum PairStatus {

    CONFIRMED,
    CONNECTED,
    WANTS,
    UNDECIDED,
    DECLINES;

    public static PairStatus read(ByteBuffer buffer) {
        byte ordinal = buffer.get();
        PairStatus[] all = values();
        // Any byte outside 0 to 4 is rejected with IllegalArgumentException.
        if (ordinal < 0 || ordinal >= all.length) {
            throw new IllegalArgumentException("Unknown pair status: " + ordinal);
        }
        return all[ordinal];
    }

    public final void write(ByteBuffer buffer) {
        buffer.put((byte) ordinal());
    }

    public final boolean isUndecidedOrDeclined() {
        return (this == UNDECIDED | this == DECLINES);
    }

    public final boolean isWantsOrConfirmed() {
        // CONNECTED is also true; only UNDECIDED and DECLINES give false.
        return this == WANTS | this == CONNECTED | this == CONFIRMED;
    }

}
