/*
 * Identifies a device by two local 64-bit ids and one global 64-bit id, where a global id of zero
 * means not yet assigned. Ids are built from a buffer, a 16-byte PUID, a random source or plain
 * longs. They move between a 25-byte record, through toBytes and readFromBuffer, and a
 * 49-character hex string, through toHexString and parse. equals and hashCode cover all three ids.
 */
package com.lanladex.device;

import app.common.BufferWriter;
import app.hash.HashCodeBuilder;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * This class implements a device identifier.
 */
public class DeviceId implements BufferWriter {
    public final static String DEVICE_PREFIX = "DEV-";
    public static final long UNASSIGNED_GLOBAL = 0L;
    private static final long UNKNOWN_LOCAL = 0L;
    /**
     * Size of the record toBytes writes: one version byte plus three longs, 25 in all.
     */
    public static final int LEN = 1 + 8 + 8 + 8;
    private static final byte VERSION = 1;
    public static final DeviceId LANLADEX = new DeviceId(1L);
    private long localidp1;
    private long localidp2;
    private long globalid;

    public static DeviceId readFromBuffer(ByteBuffer thebuffer) {
        return new DeviceId(thebuffer);
    }

    /**
     * Reads the fields in the order toBytes writes them. The version check is an assert, so it
     * runs only when assertions are enabled.
     */
    public DeviceId(ByteBuffer thebuffer) {
        byte version = thebuffer.get();
        assert version == VERSION;
        this.localidp1 = thebuffer.getLong();
        this.localidp2 = thebuffer.getLong();
        this.globalid = thebuffer.getLong();
    }

    /**
     * The global id comes from nextInt, so it stays within int range once sign-extended to long.
     */
    public DeviceId(Random r) {
        this(maskForTest(r.nextLong()), r.nextLong(), r.nextInt());
    }

    /**
     * And binds tighter than or, so only the low 32 bits of l survive under the fixed high word.
     */
    private static long maskForTest(long l) {
        // high four bytes spell "test"
        return 0x7465737400000000L | l & 0xffffffffL;
    }

    public DeviceId(long globalid) {
        this(UNKNOWN_LOCAL, UNKNOWN_LOCAL, globalid);
    }

    public DeviceId(long localid1, long localid2, long globalid) {
        this.localidp1 = localid1;
        this.localidp2 = localid2;
        this.globalid = globalid;
    }

    /**
     * Returns a new id and leaves this one unchanged. The int argument is widened to long, and the
     * unassigned check is only an assert.
     */
    public DeviceId globalize(int globalid) {
        assert isUnassigned();
        return new DeviceId(this.localidp1, this.localidp2, globalid);
    }

    public long getGlobalId() {
        return this.globalid;
    }

    public long getLocalId1() {
        return this.localidp1;
    }

    public long getLocalId2() {
        return this.localidp2;
    }

    public boolean isUnassigned() {
        return this.globalid == UNASSIGNED_GLOBAL;
    }

    /**
     * Shift binds tighter than and, so the mask is 0xFFFF000000000000. The test passes only when
     * the second local id fits in 48 bits.
     */
    public boolean isProbablyMacAddress() {
        // first local id is zero, high two bytes of second local id are zero, but second local id is not zero
        return localidp1 == 0L && (localidp2 & 0xFFFFFFFFFFFFL << 48) == 0L && localidp2 != 0L;
    }

    /**
     * Each part is padded to 16 hex digits. For example, DeviceId(2, 3, 5) gives 0000000000000002,
     * then 0000000000000003, a dash, then 0000000000000005.
     */
    public String toHexString() {
        StringBuilder b = new StringBuilder();
        b.append(toHexString(localidp1));
        b.append(toHexString(localidp2));
        b.append("-");
        b.append(toHexString(globalid));
        return b.toString();
    }

    /**
     * Reverses toHexString after removing an optional CN= and then the DEV- prefix. Digits 0 to 15
     * and 16 to 31 are the local ids, and everything after index 32 is the global id.
     */
    public static DeviceId parse(String s) {
        if (s.startsWith("CN="))
            s = s.substring(3); // if DN...
        if (s.startsWith(DeviceId.DEVICE_PREFIX))
            s = s.substring(DeviceId.DEVICE_PREFIX.length());

        assert s.charAt(32) == '-';
        // longValue keeps the low 64 bits, so ffffffffffffffff, which BigInteger reads as
        // positive, comes back as -1.
        BigInteger localidp1 = new BigInteger(s.substring(0, 16), 16);
        BigInteger localidp2 = new BigInteger(s.substring(16, 32), 16);
        BigInteger globalid = new BigInteger(s.substring(33, s.length()), 16);

        return new DeviceId(localidp1.longValue(), localidp2.longValue(), globalid.longValue());
    }

    @Override
    public String toString() {
        return toHexString();
    }

    private String toHexString(long l) {
        String res = Long.toHexString(l);
        while (res.length() < 16)
            res = "0" + res;
        return res;
    }

    /**
     * Compares global ids only, and returns 1 when the other id is larger; for example, this 5
     * against other 7 gives 1.
     */
    public int compareGlobal(DeviceId other) {
        return other.globalid > globalid ? 1 : other.globalid == globalid ? 0 : -1;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.globalid).append(this.localidp1).append(this.localidp2).hash;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof DeviceId) && globalid == ((DeviceId) obj).globalid
                && localidp1 == ((DeviceId) obj).localidp1 && localidp2 == ((DeviceId) obj).localidp2;
    }

    @Override
    public void toBytes(ByteBuffer bytebuffer) {
        bytebuffer.put(VERSION);
        bytebuffer.putLong(localidp1);
        bytebuffer.putLong(localidp2);
        bytebuffer.putLong(globalid);
    }

    /**
     * Reads the first 16 bytes big-endian as the two local ids and leaves the global id
     * unassigned. Any bytes after the first 16 are ignored.
     */
    public static DeviceId fromPUID(byte[] puid) {
        ByteBuffer buffer = ByteBuffer.wrap(puid);
        return new DeviceId(buffer.getLong(), buffer.getLong(), UNASSIGNED_GLOBAL);
    }

    public static void main(String[] args) {
        DeviceId id1 = new DeviceId(UNKNOWN_LOCAL, UNKNOWN_LOCAL, 123123);
        System.out.println(id1.toHexString());
        DeviceId id2 = new DeviceId(2, 3, 5);
        System.out.println(id2);
        Random r = new Random();
        System.out.println(new DeviceId(r));
    }
}
