// Stand-in for msgpack-rpc (not served by Maven Central): hands received messages to a session.
// Responses ([1, id, error, result]) complete the session's calls; a request from the peer gets
// an error reply, since a client offers no methods; notifications are dropped.
package org.msgpack.rpc.transport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.msgpack.rpc.Session;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class RpcMessageHandler {

	private final Session session;

	public RpcMessageHandler(Session session) {
		this.session = session;
	}

	public void handleMessage(ClientTransport transport, Value msg) {
		List<Value> array = msg.asArrayValue();
		int type = array.get(0).asIntegerValue().getInt();
		if (type == Session.RESPONSE && array.size() == 4) {
			session.onResponse(array.get(1).asIntegerValue().getInt(), array.get(3), array.get(2));
		} else if (type == Session.REQUEST && array.size() == 4) {
			transport.sendMessage(Arrays.asList(Session.RESPONSE, array.get(1),
					ValueFactory.createRawValue("no such method"), ValueFactory.createNilValue()));
		}
	}
}
