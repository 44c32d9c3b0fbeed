/*
 * Ordinals are the wire status codes; unknown codes become GENERIC_ERROR.
 */
package com.lanladex.roof.client.remoteaccess.muxer;

enum MuxerStatus {
	OK,
	GENERIC_ERROR,
	ALREADY_OPEN,
	CANNOT_CONNECT,
	NO_FREE_SLOT
}
