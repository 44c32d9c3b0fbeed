/*
 * Decodes one server type's addresses, grouped by data center, from a buffer and encodes them back
 * in the same layout. The layout is a version byte, the type id, a data center count, then for
 * each data center its byte, an address count and the addresses. The map and lists are
 * unmodifiable, and ServerAddressStore reads type and addresses directly.
 */
package net.jalriro.address;

import network.IpAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ServerAddressEntry {

	// Fields:
	
	private final byte version;
	
	final ServerType type;
	
	final Map<DataCenter, List<IpAddress>> addresses;

	
	// Factory:
	
	public ServerAddressEntry(ByteBuffer buffer) {
		this.version = buffer.get();
		this.type = ServerType.read(buffer);
		final int distinctDataCenters = readCount(buffer);
		// EnumMap iterates in ordinal order, so write may emit data centers in a different order
		// than they were read. A data center repeated in the buffer replaces its earlier list.
		final Map<DataCenter, List<IpAddress>> working = new EnumMap<DataCenter, List<IpAddress>>(DataCenter.class);
		for (int i = 0; i < distinctDataCenters; i++) {
			final DataCenter dataCenter = DataCenter.read(buffer);
			final int addressesPerDataCenter = readCount(buffer);
			final List<IpAddress> addressesOfDataCenter = new ArrayList<IpAddress>(addressesPerDataCenter);
			for (int k = 0; k < addressesPerDataCenter; k++) {
				final IpAddress address = new IpAddress(buffer);
				addressesOfDataCenter.add(address);
			}
			working.put(dataCenter, Collections.unmodifiableList(addressesOfDataCenter));
		}
		this.addresses = Collections.unmodifiableMap(working);
	}
	
	private static int readCount(ByteBuffer buffer) {
		final int count = buffer.getInt();
		// Counts are bounded by the remaining bytes, which rejects negative or impossible counts
		// before allocating. For example, a count of 1000 with 40 bytes left fails.
		if (count < 0 || count > buffer.remaining())
			throw new IllegalArgumentException("Invalid element count: " + count);
		return count;
	}
	
	
	// Write:
	
	public final void write(ByteBuffer buffer) {
		// The version byte read earlier is written back unchanged.
		buffer.put(this.version);
		this.type.write(buffer);
		buffer.putInt(this.addresses.size());
		for (Map.Entry<DataCenter, List<IpAddress>> sublist : addresses.entrySet()) {
			final DataCenter dataCenter = sublist.getKey();
			dataCenter.write(buffer);
			final List<IpAddress> addressesOfDataCenter = sublist.getValue();
			buffer.putInt(addressesOfDataCenter.size());
			for (IpAddress address : addressesOfDataCenter)
				address.writeTo(buffer);
		}
	}

}
