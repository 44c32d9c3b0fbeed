package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.TLVMessage;

/**
 * Tells the network that this host goes away.
 */
@TLVMessage(intTag = 5)
public class LeaveMessage {
}
