package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Sent by the device when the muxer's admin stream lost its framing.
 */
@TLVMessage("SYNM")
public class SyncLostManagement {
}
