package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Ends the muxer session.
 */
@TLVMessage("CLOS")
public class Close {
}
