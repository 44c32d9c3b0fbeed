// Stand-in for msgpack-rpc (not served by Maven Central): carries a session's messages.
package org.msgpack.rpc.transport;

public interface ClientTransport {

	void sendMessage(Object msg);

	void close();
}
