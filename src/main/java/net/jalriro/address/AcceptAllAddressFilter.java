/*
 * Accepts every data center key and never reports found, so a store scan using it reads every
 * entry.
 */
package net.jalriro.address;

final class AcceptAllAddressFilter implements ServerAddressFilter {

	// Fields:
	
	final ServerAddressStore store;

	
	// Constructor:
	
	AcceptAllAddressFilter(ServerAddressStore store) {
		this.store = store;
	}
	
	
	// Implement ServerAddressFilter:
	
	@Override
	public final boolean isFound() {
		return false;
	}

	@Override
	public final boolean matches(String ignore) {
		return true;
	}
}
