/*
 * Holds an address either as raw 4- or 16-byte form or as a host name. Strings of only digits and
 * dots are parsed at construction. Other names go through a DnsLookup that startResolve can begin
 * early and getInetAddress reuses until it expires. getHostAddress fills hostName lazily from the
 * raw bytes.
 */
package network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import sys.ArrayUtils;

public class IpAddress {

    private byte[] rawAddress;
    private String hostName;
    private DnsLookup resolver;

    public IpAddress(String address) {
        assert address != null;
        if (isNumericAddress(address)) {
            try {
                // Only a digits-and-dots string reaches here, so getByName parses it without a DNS
                // query.
                rawAddress = InetAddress.getByName(address).getAddress();
            } catch (UnknownHostException e) {
                throw new RuntimeException(address, e);
            }
        } else {
            hostName = address;
        }
    }

    /**
     * Always consumes exactly 4 bytes, so only IPv4 can be read this way.
     */
    public IpAddress(ByteBuffer buffer) {
        rawAddress = new byte[4];
        buffer.get(rawAddress);
    }

    public IpAddress(byte[] address) {
        assert address.length == 4 || address.length == 16;
        rawAddress = address;
    }

    public final void writeTo(ByteBuffer buffer) {
        try {
            buffer.put(getAddressBytes());
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Bytes from a DNS name are returned but not kept in rawAddress, so later calls go back
     * through the resolver and pick up a refreshed lookup after expiry.
     */
    public final byte[] getAddressBytes() throws InterruptedException, UnknownHostException {
        if (null == rawAddress) {
            byte[] address = getInetAddress().getAddress();
            if (isNumericAddress(hostName)) {
                rawAddress = address;
            }
            return address;
        }
        return rawAddress;
    }

    public final String getHostAddress() {
        if (hostName == null) {
            // The 0xFF mask turns signed bytes into 0 to 255, e.g. byte -64 prints as 192. A
            // 16-byte address is formatted as IPv6 text instead.
            if (rawAddress.length == 16) {
                try {
                    // Once hostName is set, later calls return it directly. For a name-built
                    // address, that is the name itself, not a resolved number.
                    hostName = InetAddress.getByAddress(rawAddress).getHostAddress();
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e);
                }
            } else {
                hostName = (0xFF & rawAddress[0]) + "." + (0xFF & rawAddress[1])
                        + "." + (0xFF & rawAddress[2])
                        + "." + (0xFF & rawAddress[3]);
            }
        }
        return hostName;
    }

    /**
     * Starting the lookup here lets it run in the background, so a later getInetAddress may find
     * the result ready instead of waiting up to 3 seconds.
     */
    public final void startResolve() {
        if (rawAddress == null && !isNumericAddress(hostName)) {
            if (resolver == null || resolver.isExpired()) {
                resolver = new DnsLookup(hostName);
            }
        }
    }

    public final InetAddress getInetAddress() throws InterruptedException, UnknownHostException {
        if (rawAddress == null) {
            if (isNumericAddress(hostName)) {
                InetAddress address = InetAddress.getByName(hostName);
                rawAddress = address.getAddress();
                return address;
            } else {
                if (resolver == null || resolver.isExpired()) {
                    resolver = new DnsLookup(hostName);
                }
                return resolver.getAddress();
            }
        } else {
            return InetAddress.getByAddress(rawAddress);
        }
    }

    /**
     * Only digits and dots count as numeric. IPv6 text with colons therefore takes the DNS path.
     */
    private static boolean isNumericAddress(String hostname) {
        for (char c : hostname.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    public final int compareAddress(IpAddress that) {
        // The assertion only fires with assertions enabled. Otherwise an unresolved side reaches
        // compareBytes with null.
        assert this.rawAddress != null && that.rawAddress != null : "equals is only supported when fully resolved";
        return ArrayUtils.compareBytes(this.rawAddress, that.rawAddress);
    }

    public boolean equals(Object that) {
        assert this.rawAddress != null && ((IpAddress) that).rawAddress != null : "equals is only supported when fully resolved";
        return ArrayUtils.equalBytes(this.rawAddress, ((IpAddress) that).rawAddress);
    }

    public int hashCode() {
        assert this.rawAddress != null : "hashcode is only supported when fully resolved";
        // Only the first four bytes feed the hash, so IPv6 addresses that share them hash alike.
        return this.rawAddress[0] << 24 | this.rawAddress[1] << 16 | this.rawAddress[2] << 8 | this.rawAddress[3];
    }

    public String toString() {
        return getHostAddress();
    }
}
