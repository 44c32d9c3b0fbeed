/*
 * A host address plus port used as a connection target. The address may be a name still being
 * resolved through IpAddress. Ordering, equality and hashing all read the address bytes, so they
 * hold only once the address is resolved.
 */
package network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Endpoint implements Comparable {

    private IpAddress address;
    private int port;

    /**
     * Orders by address bytes first, then by port. For example, equal addresses with ports 443 and
     * 80 give 1.
     */
    public int compareTo(Object o) {
        Endpoint that = (Endpoint) o;
        int c = this.address.compareAddress(that.address);
        if (c == 0) {
            if (this.port == that.port) {
                assert this.equals(that);
                c = 0;
            } else {
                c = this.port > that.port ? 1 : -1;
            }
        }
        return c;
    }

    public Endpoint(IpAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public Endpoint(byte[] address, int port) {
        this.address = new IpAddress(address);
        this.port = port;
    }

    public final void resolveAddress() {
        address.startResolve();
    }

    public final int getPort() {
        return port;
    }

    public final InetAddress getInetAddress() throws InterruptedException, UnknownHostException {
        return address.getInetAddress();
    }

    public final byte[] getAddressBytes() throws InterruptedException, UnknownHostException {
        return address.getAddressBytes();
    }

    public final String getHostAddress() {
        return address.getHostAddress();
    }

    public String toString() {
        return address.getHostAddress() + ":" + port;
    }

    public boolean equals(Object obj) {
        Endpoint that = (Endpoint) obj;
        return this.address.equals(that.address) && this.port == that.port;
    }

    /**
     * OR-ing the port into the address hash keeps equal endpoints hashing alike.
     */
    public int hashCode() {
        return this.address.hashCode() | this.port;
    }
}
