/*
 * Reads and writes server addresses kept in platform settings, one key per server type, as entries
 * like "datacenter/host,host" separated by semicolons or spaces. saveAddresses writes decoded
 * entries. The getters parse the value, keep the entries a filter accepts, and return their
 * addresses shuffled.
 */
package net.jalriro.address;

import app.platform.PlatformSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import network.IpAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ServerAddressStore {

	// Fields:
	
	private static final Logger log = LoggerFactory.getLogger(ServerAddressStore.class);

	private static final Pattern entryPattern = Pattern.compile("[ ;]+");
	private static final Pattern keyPattern = Pattern.compile("[ /]+");
	private static final Pattern addressPattern = Pattern.compile("[ ,]+");

	private final PlatformSettings properties;
	
	
	// Constructor:
	
	public ServerAddressStore(PlatformSettings properties) {
		// This is only an assertion; a null would otherwise fail at the first getSetting.
		assert (properties != null);
		this.properties = properties;	
	}
	
	
	// Get:
	
	public final IpAddress[] getAddresses(ServerType type) {
		return filterAddresses(type, new AcceptAllAddressFilter(this));
	}
	
	public final IpAddress[] getAddressesInDataCenter(ServerType type, DataCenter dataCenter) {
		if (dataCenter == null)
			return getAddresses(type);
		
		// The key is the lowercase enum name, e.g. ROUBAIX gives "roubaix", matching what
		// saveAddresses writes.
		final String name = toKey(dataCenter);
		return filterAddresses(type, new NamedAddressFilter(this, name));
	}

	private IpAddress[] filterAddresses(ServerType type, ServerAddressFilter filter) {
		final String key = propertyKey(type);
		final String value = properties.getSetting(key);
		// A missing setting gives an empty array, not null.
		if (value == null)
			return new IpAddress[0];
		
		final String[] tokens = entryPattern.split(value);
		final List<IpAddress> endpoints = new ArrayList<IpAddress>();
		
		for (String token : tokens) {
			String[] parts = keyPattern.split(token);
			// Entries without a part after the key are skipped. Only parts[1] is used, so text
			// after a second slash is dropped.
			if (parts.length < 2)
				continue;

			final boolean match = filter.matches(parts[0]);
			if (!match)
				continue;

			String[] hosts = addressPattern.split(parts[1]);
			for (String host : hosts) {
				final IpAddress endpoint = new IpAddress(host);
				endpoints.add(endpoint);
			}
			// A named filter stops at the first matching entry. The accept-all filter never stops,
			// so every entry's hosts are collected.
			if (filter.isFound())
				break;
		}
		
		Collections.shuffle(endpoints);

		return endpoints.toArray(new IpAddress[endpoints.size()]);
	}
	
	
	// Set:
	
	public final void saveAddresses(List<ServerAddressEntry> entries) {
		// Each entry overwrites its type's setting, so with two entries of the same type the last
		// one wins.
		for (ServerAddressEntry entry : entries) {
			final String key = propertyKey(entry.type);
			final StringBuilder sb = new StringBuilder();
			for (Map.Entry<DataCenter, List<IpAddress>> group : entry.addresses.entrySet()) {
				if (sb.length() > 0)
					sb.append(';');
				sb.append(toKey(group.getKey()));
				sb.append('/');
				boolean first = true;
				for (IpAddress endpoint : group.getValue()) {
					if (!first)
						sb.append(',');
					else
						first = false;
					final String address = endpoint.getHostAddress();
					sb.append(address);
				}
			}
			try {
				properties.putSetting(key, sb.toString());
			} catch (IOException e) {
				// A failed save is logged and the remaining entries are still written.
				log.error("failed to save server addresses in properties", e);
			}
		}
	}
	
	
	// Static:
	
	private static String toKey(DataCenter dataCenter) { 
		return dataCenter.toString().toLowerCase(Locale.ENGLISH);
	}
	
	private static String propertyKey(ServerType type) {
		// For example, BLOCKPROXY gives "serverAddresses.blockproxy".
		return "serverAddresses." + type.toString().toLowerCase(Locale.ENGLISH);
	}
	
}
