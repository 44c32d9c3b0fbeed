package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Tells the network that this host is here.
 */
@TLVMessage(intTag = 4)
public class AnnounceMessage {
}
