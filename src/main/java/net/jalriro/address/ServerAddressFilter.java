package net.jalriro.address;

/**
 * Decides which data center keys a store scan accepts, and whether the scan may stop after a
 * match.
 */
interface ServerAddressFilter {
	
	boolean isFound();
	
	boolean matches(String key);
	
}
