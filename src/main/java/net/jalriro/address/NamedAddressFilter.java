/*
 * Accepts only the data center key it was given and records a match. The store scan then stops
 * after the first matching entry.
 */
package net.jalriro.address;

final class NamedAddressFilter implements ServerAddressFilter {
	
	// Fields:
	
	final ServerAddressStore store;
	private final String name;
	private boolean found;
	
	
	// Constructor:
	
	NamedAddressFilter(ServerAddressStore store, String name) {
		this.store = store;
		this.name = name;
		this.found = false;
	}
	
	
	// Implement ServerAddressFilter:
	
	@Override
	public final boolean isFound() {
		return found;
	}

	@Override
	public final boolean matches(String name) {
		// this.name is compared first, so a null argument just returns false.
		if (this.name.equals(name)) {
			this.found = true;
			return true;
			
		} else {
			return false;
		}
	}
	
}
