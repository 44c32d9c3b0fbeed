/*
 * Lazily builds one shared TLV serializer on FourByteTagSerializer and registers the browse, info,
 * announce and leave message classes with it.
 */
package com.lanladex.roof.client.discovery.messages;

import com.lanladex.roof.client.serialization.FourByteTagSerializer;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

public class DiscoverySerializer {

	private static TLVMessageSerializer serializer = null;
	
	public static TLVMessageSerializer getDiscoverySerializer() {
		// Built only on the first call; every later call returns the same configured instance.
		if(serializer == null) {
			serializer = new TLVMessageSerializer(new FourByteTagSerializer());
			serializer.addMessageClass(BrowseMessage.class);
			serializer.addMessageClass(InfoMessage.class);
			serializer.addMessageClass(AnnounceMessage.class);
			serializer.addMessageClass(LeaveMessage.class);
		}
		return serializer;
	}
}
