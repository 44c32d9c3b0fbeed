/*
 * Holds two lazily built, process-wide TLV serializers. The secure-tunnel one, on
 * ByteTagSerializer, knows the tunnel hello, encryption-start and relay init messages and serves
 * both framing layers of the remote-access pipeline; the muxer-admin one, on
 * FourByteTagSerializer, knows the muxer control messages. Each getter creates and fully
 * configures a local serializer before storing it in its static field, then returns the stored
 * instance on every later call. The class is abstract with only static members, so it is never
 * instantiated.
 */
package com.lanladex.roof.client.remoteaccess;

import com.lanladex.roof.client.remoteaccess.muxer.messages.Close;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Connect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.ConnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Disconnect;
import com.lanladex.roof.client.remoteaccess.muxer.messages.DisconnectReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.Start;
import com.lanladex.roof.client.remoteaccess.muxer.messages.StartReply;
import com.lanladex.roof.client.remoteaccess.muxer.messages.SyncLost;
import com.lanladex.roof.client.remoteaccess.muxer.messages.SyncLostManagement;
import com.lanladex.roof.client.remoteaccess.relay.RelayInitMessage;
import com.lanladex.roof.client.remoteaccess.relay.RelayInitReply;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelEncryptionStartMessage;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelHelloReply;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelHelloReplySerializer;
import com.lanladex.roof.client.remoteaccess.tunnel.SecureTunnelHelloRequest;
import com.lanladex.roof.client.serialization.ByteTagSerializer;
import com.lanladex.roof.client.serialization.FourByteTagSerializer;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;

public abstract class RemoteAccessSerializer {

	private static TLVMessageSerializer secureTunnelSerializer;
	private static TLVMessageSerializer muxerAdminSerializer;
	
	public static TLVMessageSerializer getSecureTunnelSerializer() {
		if(secureTunnelSerializer==null) {
			TLVMessageSerializer serializer = new TLVMessageSerializer(new ByteTagSerializer());
			// Custom serializers handle fields of type ByteBlob and DeviceId in these messages.
			serializer.addCustomSerializer(new EncodedX509CertificateSerializer());
			serializer.addCustomSerializer(new DeviceIdSerializer());
			SecureTunnelHelloReplySerializer pingReply = new SecureTunnelHelloReplySerializer();
			// The same hello-reply serializer instance is registered as a custom serializer and
			// through addFields.
			serializer.addCustomSerializer(pingReply);
			serializer.addFields(pingReply);
			serializer.addMessageClass(SecureTunnelHelloRequest.class);
			serializer.addMessageClass(SecureTunnelHelloReply.class);
			serializer.addMessageClass(SecureTunnelEncryptionStartMessage.class);
			serializer.addMessageClass(RelayInitMessage.class);
			serializer.addMessageClass(RelayInitReply.class);
			// Assigned only after every registration, so the field never holds a partly configured
			// serializer on this path.
			secureTunnelSerializer = serializer;
		}
		return secureTunnelSerializer;
	}
	
	public static TLVMessageSerializer getMuxerAdminSerializer() {
		if(muxerAdminSerializer==null) {
			// A separate instance from the tunnel serializer, so registering muxer messages does
			// not affect tunnel framing.
			TLVMessageSerializer serializer = new TLVMessageSerializer(new FourByteTagSerializer());
			serializer.addMessageClass(Connect.class);
			serializer.addMessageClass(ConnectReply.class);
			serializer.addMessageClass(Start.class);
			serializer.addMessageClass(StartReply.class);
			serializer.addMessageClass(Disconnect.class);
			serializer.addMessageClass(DisconnectReply.class);
			serializer.addMessageClass(Close.class);
			serializer.addMessageClass(SyncLost.class);
			serializer.addMessageClass(SyncLostManagement.class);
			// Stored once configured; later calls skip the building and return this instance.
			muxerAdminSerializer = serializer;
		}
		return muxerAdminSerializer;
	}
}
