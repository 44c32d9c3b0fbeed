package com.lanladex.roof.client.discovery;

/**
 * The type of a discovery event.
 */
enum DiscoveryEvent {

	/** A host appeared. */
	HOST_APPEARED,
	
	/** A host changed its addresses. */
	HOST_UPDATED,
	
	/** A host removed from discovery. */
	HOST_DISAPPEARED,

	/** A device appeared. */
	DEVICE_APPEARED,
	
	/** A device changed its name or type. */
	DEVICE_UPDATED,
	
	/** A device removed from discovery. */
	DEVICE_DISAPPEARED,
	
	/** No device found */
	NO_DEVICE_FOUND,
	
}
