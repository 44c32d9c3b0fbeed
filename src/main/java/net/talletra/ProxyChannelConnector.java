/*
 * Connects through an HTTP proxy. When several endpoints are given, findChannel keeps only the
 * first one on port 443, if any, before the base probing. openChannel then reaches each endpoint
 * through a blocking connect to the proxy and an HttpProxyConnector handshake. The socket is then
 * switched to non-blocking for the base class's probe polling.
 */
package net.talletra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import rpc.errors.ShortDeadlineException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import network.EndpointSource;
import network.Endpoint;
import proxy.http.HttpProxyConnector;
import sys.IoUtils;
import transport.PacketReader;
import transport.PacketSender;

public class ProxyChannelConnector extends ChannelConnector
{
    private static final Logger proxyLog = LoggerFactory.getLogger(ProxyChannelConnector.class);

    public ProxyChannelConnector(PacketReader reader, PacketSender writer, ProxySettings proxy,
            EndpointSource message) throws IOException, ShortDeadlineException
    {
        super(reader, writer, proxy, message);
    }

    /**
     * Prefers the port 443 endpoint, if there is one, when several are given.
     */
    @Override
    protected final SocketChannel findChannel(ProxySettings proxy, Endpoint[] endpoints) {
        // A single endpoint is passed on as it is, and all are kept when none uses port 443. For
        // example, ports 80, 443 and 8080 leave only the 443 endpoint.
        if (endpoints.length > 1) {
            for (Endpoint ep : endpoints) {
                if (ep.getPort() == 443) {
                    endpoints = new Endpoint[] { ep };
                    break;
                }
            }
        }
        return super.findChannel(proxy, endpoints);
    }
    
    @Override
    protected final SocketChannel openChannel(ProxySettings proxy, Endpoint endpoint)
            throws IOException, InterruptedException {
        /* find proxy address */
        final InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(proxy.getHost()), proxy.getPort());
        proxyLog.info("trying to connect to {} using internet proxy {}", new Object[] { endpoint, remote });
        final SocketChannel chan = SocketChannel.open();
        try {
            boolean configured = configureBuffers(chan);
            // Blocking mode lets the connect and the proxy handshake finish before this method
            // returns.
            chan.configureBlocking(true);
            if (!configured) {
                // Without configured default sizes, the receive buffer is quadrupled, for example
                // 65536 becomes 262144.
                chan.socket().setReceiveBufferSize(chan.socket().getReceiveBufferSize() << 2);
            }
            chan.connect(remote);
            final HttpProxyConnector con = new HttpProxyConnector();
            con.connectSocket(proxy, endpoint, chan);
            // The base class polls with finishConnect and non-blocking probe reads, so the socket
            // must leave blocking mode.
            chan.configureBlocking(false);
        } catch (IOException e) {
            // No probe exists yet for a failed socket, so closeOthers in the base class cannot
            // close it; it is closed here instead.
            IoUtils.closeQuietly(chan);
            throw e;
        }
        return chan;
    }
}
