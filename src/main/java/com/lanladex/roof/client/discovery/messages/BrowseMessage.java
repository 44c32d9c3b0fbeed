package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Asks every host on the network to answer with its info.
 */
@TLVMessage(intTag = 1)
public class BrowseMessage {
}
