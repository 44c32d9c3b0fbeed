/*
 * Binds a server socket and starts a daemon acceptor thread in its constructor, so a constructed
 * server is already accepting. serve is the per-request hook that subclasses override; this
 * default only logs the request and answers 404. stopServer closes the socket, which ends the
 * acceptor thread, and returns that thread so callers can join it.
 */
package app.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class HttpServer
{
    private static final Logger LOG = LoggerFactory.getLogger(HttpServer.class);
    static final SimpleDateFormat DATE_FORMAT;

    static
    {
        // Locale.US fixes English day and month names, and the zone is forced to GMT so output
        // does not follow the host's default zone.
        DATE_FORMAT = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final boolean disabled;
    final ServerSocket serverSocket;
    final Thread thread;

    public HttpServer(final int port, final InetAddress bindAddr) throws IOException
    {
        this.disabled = false;
        // A backlog of 0 lets ServerSocket use its default queue length.
        this.serverSocket = new ServerSocket(port, 0, bindAddr);
        this.thread = new Thread(new ConnectionAcceptor(this), "Status Http Server");
        // As a daemon, the acceptor thread does not keep the JVM running.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public final boolean isDisabled()
    {
        return disabled;
    }

    public HttpResponse serve(final String uri, final String method, final Properties header, final Properties params)
    {
        LOG.info("{} '{}' ", method, uri);

        Enumeration<?> e = header.propertyNames();
        while (e.hasMoreElements())
        {
            String value = (String) e.nextElement();
            LOG.debug("  HDR: '{}' = '{}'", value, header.getProperty(value));
        }
        e = params.propertyNames();
        while (e.hasMoreElements())
        {
            final String value = (String) e.nextElement();
            LOG.debug("  PRM: '{}' = '{}'", value, params.getProperty(value));
        }

        return new HttpResponse("404 Not Found", "text/plain", "Not Found");
    }

    public Thread stopServer()
    {
        try
        {
            this.serverSocket.close();
        }
        catch (final IOException ignored)
        {
        }
        return this.thread;
    }

}
