/*
 * Opens an HTTP CONNECT tunnel through a proxy over an already connected SocketChannel. The
 * request text is built first, with a Basic Proxy-Authorization header when both user and password
 * are set. It is then written, and a single reply of up to 2048 bytes is read and checked for a
 * success status line. A 407 reply raises ProxyAuthException, and any other non-success reply
 * raises a plain IOException.
 */
package proxy.http;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import network.Endpoint;

import net.talletra.ProxySettings;
import net.talletra.SocketConnector;

import org.bouncycastle.util.encoders.Base64;

import rpc.errors.ProxyAuthException;

public class HttpProxyConnector implements SocketConnector {
	private static final Logger log = LoggerFactory.getLogger(HttpProxyConnector.class);

	@Override
	public final void connectSocket(ProxySettings ps, Endpoint address, SocketChannel ch) throws IOException,	InterruptedException {
		StringBuilder sb = new StringBuilder(100);
		// The target is sent as a numeric address from getHostAddress, not as a host name.
		String host = address.getInetAddress().getHostAddress();
		int port = address.getPort();
		sb.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n");
		String user = ps.getUser();
		// A null or empty user sends no credentials at all.
		if (user != null && !"".equals(user)) {
			String pwd = ps.getPassword();
			// With user "u" and password "p", the Base64 text of "u:p" is sent. If the password is
			// null, the header is skipped even though a user is set.
			if (pwd != null) {
				user += ":" + pwd;
				sb.append("Proxy-Authorization: Basic ").append(new String(Base64.encode(user.getBytes()))).append("\r\n");
			}
		}
		sb.append("User-Agent: Fernstore\r\n");
		sb.append("Proxy-Connection: keep-alive\r\n");
		sb.append("Host: ").append(host);
		// The port is left out of Host only when it is 443.
		if (port != 443)
			sb.append(":").append(port);
		// The blank line ends the header block, so the proxy can answer.
		sb.append("\r\n\r\n");
		String req = sb.toString();

		log.debug("CONNECT {}:{}", host, port);
		ch.write(ByteBuffer.wrap(req.getBytes()));

		ByteBuffer buffer = ByteBuffer.allocate(2048);
		// A single read is made, and only those bytes are parsed. flip then makes them readable
		// from the start of the buffer.
		ch.read(buffer);
		((Buffer) buffer).flip();
		String resp = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		log.debug(resp);
		// Any of the three status texts counts as success, and the method returns normally.
		if (resp.indexOf("200 Connection established") < 0 && resp.indexOf("200 Connection Established") < 0 && resp.indexOf("200 OK") < 0) {
			if (resp.indexOf("407 Proxy Authentication Required") >= 0) {
				log.warn("Internet Proxy authentication failed. Reply: {}", resp);
				throw new ProxyAuthException();
			} else {
				throw new IOException("Internet Proxy error");
			}
		}
	}
}
