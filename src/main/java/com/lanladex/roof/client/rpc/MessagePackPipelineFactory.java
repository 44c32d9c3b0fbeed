package com.lanladex.roof.client.rpc;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.FixedLengthFrameDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.msgpack.MessagePack;
import org.msgpack.rpc.transport.RpcMessageHandler;

/**
 * Pipeline of an rpc connection: the protocol version exchange, then msgpack values both ways,
 * received ones going to the rpc handler.
 */
final class MessagePackPipelineFactory implements ChannelPipelineFactory {
	private final MessagePack messagePack;
	private final RpcMessageHandler handler;

	MessagePackPipelineFactory(MessagePack messagePack, RpcMessageHandler handler) {
		this.messagePack = messagePack;
		this.handler = handler;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		final ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("protocol-initialization-frame-decoder", new FixedLengthFrameDecoder(4));
		pipeline.addLast("protocol-initialization", new ProtocolInitializationHandler());
		pipeline.addLast("msgpack-decoder", new MessagePackDecoder(messagePack));
		pipeline.addLast("msgpack-encoder", new MessagePackEncoder(messagePack));
		pipeline.addLast("rpc", new RpcChannelHandler(handler));
		return pipeline;
	}

	/**
	 * Packs each message written with msgpack; buffers pass as they are.
	 */
	static final class MessagePackEncoder extends OneToOneEncoder {
		private final MessagePack messagePack;

		MessagePackEncoder(MessagePack messagePack) {
			this.messagePack = messagePack;
		}

		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
			if (msg instanceof ChannelBuffer) {
				return msg;
			}
			return ChannelBuffers.wrappedBuffer(messagePack.write(msg));
		}
	}
}
