package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Sent by the device when the muxer stream lost its framing.
 */
@TLVMessage("SYNL")
public class SyncLost {
}
