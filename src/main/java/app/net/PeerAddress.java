/*
 * Reads and writes a peer's IP address and port in a compact binary form and converts it to
 * standard socket address types. read consumes one record from a ByteBuffer: a type byte, 4 or 16
 * masked address bytes, then a two-byte port. write emits the same layout, so a written record
 * reads back equal.
 */
package app.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import sys.ArrayUtils;

public class PeerAddress {

	private byte[] ip;
	private int    port;

	private PeerAddress(ByteBuffer source) {
		// 1 = IPv4, 2 = IPv6
		byte addressType = source.get();
		// With assertions off, any type other than 1 is read as a 16-byte address.
		assert addressType == 1 || addressType == 2;

		// address bytes are stored XOR-masked
		ip = new byte[addressType == 1 ? 4 : 16];
		for (int i = 0; i < ip.length; i++)
			ip[i] = (byte) (source.get() ^ 0xFFFFFFB3);

		// The mask stops sign extension: bytes C3 50 give getShort -15536, and & 0xFFFF turns that
		// into 50000.
		port = source.getShort() & 0xFFFF;
	}

	public final InetSocketAddress toSocketAddress() {
		return new InetSocketAddress(getInetAddress(), port);
	}

	public final InetAddress getInetAddress() {
		try {
			return InetAddress.getByAddress(ip);
		}
		catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public final int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PeerAddress))
			return false;
		PeerAddress other = (PeerAddress) obj;
		return other.port == port && ArrayUtils.equalBytes(ip, other.ip);
	}

	@Override
	public String toString() {
		return toSocketAddress().toString();
	}

	public final void write(ByteBuffer dest) {
		boolean ipv4 = ip.length == 4;
		dest.put(ipv4 ? (byte) 1 : (byte) 2);

		for (byte b : ip)
			dest.put((byte) (b ^ 0xFFFFFFB3));

		// The cast keeps the low 16 bits, so ports up to 65535 round-trip through the unsigned
		// read.
		dest.putShort((short) port);
	}

	@Override
	public int hashCode() {
		// Hashes only the address, which stays consistent with equals because equal objects share
		// the same address bytes.
		return ArrayUtils.hashBytes(ip);
	}

	public static PeerAddress read(ByteBuffer source) {
		return new PeerAddress(source);
	}

}
