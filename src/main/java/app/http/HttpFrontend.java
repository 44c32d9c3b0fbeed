/*
 * Runs one HTTP frontend whose searchers are registered once, when the class loads, keyed by URI
 * prefix. start() compares the requested address with the running instance. When they differ, it
 * stops and joins that instance, then builds a new server, trying random ports if binding fails.
 * Each request goes to the first searcher whose prefix matches and which returns a response,
 * otherwise to NotFoundSearcher. stopServer clears the static instance field, so a stop leaves
 * room for the next start.
 */
package app.http;

import async.Stoppable;
import app.http.searcher.IndexSearcher;
import app.http.searcher.NotFoundSearcher;
import app.http.searcher.RegistrySearcher;
import app.http.searcher.Searcher;
import app.http.searcher.StaticResourceSearcher;
import app2.AppLifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.registry.DefaultRegistry;
import settings.ServerAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * HTTP server that dispatches requests to the registered searchers by URI prefix.
 */
public class HttpFrontend extends HttpServer implements Stoppable
{
    private static final Logger LOG = LoggerFactory.getLogger(HttpFrontend.class);
    /**
     * A second searcher with the same prefix replaces the first. HashMap iteration order is not
     * defined, so overlapping prefixes have no fixed priority.
     */
    private static HashMap<String, Searcher> handlers = new HashMap<>();
    private int port;
    private InetAddress address;
    static
    {
        register(new RegistrySearcher(DefaultRegistry.getInstance()));

        register(new StaticResourceSearcher("/logging.css"));
        register(new StaticResourceSearcher("/default.css"));
        register(new StaticResourceSearcher("/lanladexHttpLoader.js"));
        register(new StaticResourceSearcher("/lanladex-favicon.ico"));
        register(new StaticResourceSearcher("/lanladex-status-header.png"));

        register(new IndexSearcher());
    }

    private HttpFrontend(final int port, final InetAddress bindAddr) throws IOException
    {
        super(port, bindAddr);
        // By this point the superclass has already bound the socket and started the acceptor
        // thread. If binding throws, no hook is added and instance is not set.
        AppLifecycle.getInstance().addShutdownHook(this);
        this.port = port;
        this.address = bindAddr;
        LOG.info("Started http frontend at {}:{}",
                 bindAddr,
                 port);
    }

    private static void register(final Searcher searcher)
    {
        handlers.put(searcher.getPrefix(), searcher);
    }

    /**
     * Holds the running frontend or null. startServer sets it and stopServer clears it.
     */
    private static HttpFrontend instance = null;

    private static void startServer(final String address, final int port) throws IOException, InterruptedException
    {
        stopExisting();
        LOG.info("Starting http frontend at {}:{}",
                 address,
                 port);
        final InetAddress bindAddr = InetAddress.getByName(address);
        // stopExisting() above has already cleared instance through stopServer(), so this always builds
        // a new server.
        if (instance == null)
        {
            instance = new HttpFrontend(port, bindAddr);
        }
        final HttpFrontend started = instance;
    }

    private static void stopExisting() throws InterruptedException
    {
        if (instance != null)
        {
            // join waits until the acceptor thread has left its loop, which happens once the
            // closed socket makes accept fail, so the old port is released before a new bind.
            instance.stopServer().join();
        }
    }

    public static void start(final ServerAddress serverAddress)
            throws IOException,
                   InterruptedException
    {
        final HttpFrontend current = instance;
        if ((current != null) && current.thread.isAlive())
        {
            final String listenAddr = current.address.getHostAddress();
            final int listenPort = current.port;
            final String newAddr = serverAddress.getHost();
            final int newPort = serverAddress.getPort();
            if (((listenAddr.equalsIgnoreCase(newAddr) == false) || (listenPort != newPort)))
            {
                stopExisting();
            }
        }
        if ((current == null) || (current.thread.isAlive() == false))
        {
            try
            {
                startServer(serverAddress.getHost(), serverAddress.getPort());
            }
            catch (IOException ioe)
            {
                // the configured port could not be bound, fall back to random ports
                final Random rnd = new Random(System.currentTimeMillis());
                boolean success = false;
                for (int i = 0; i < 10; i++)
                {
                    // nextInt(60000) yields 0 to 59999, so candidate ports run from 2000 to 61999.
                    // After ten failures the first exception is rethrown.
                    final int rndPort = rnd.nextInt(60000) + 2000;
                    try
                    {
                        startServer(serverAddress.getHost(), rndPort);
                        // Updates the caller's ServerAddress so it reports the port that was
                        // actually bound.
                        serverAddress.setPort(rndPort);
                        success = true;
                        break;
                    }
                    catch (IOException ioe2)
                    {
                        // ignore try other ports
                    }
                }
                if (success == false)
                {
                    // rethrow if ALL the attempts to start it at another port failed.
                    throw ioe;
                }
            }
        }
    }

    @Override
    public final HttpResponse serve(final String uri, final String method, final Properties header, final Properties params)
    {
        for (final Map.Entry<String, Searcher> handler : handlers.entrySet())
        {
            if (uri.startsWith(handler.getKey()))
            {
                final HttpResponse result = handler.getValue().search(uri, header);
                if (result != null)
                {
                    return result;
                }
            }
        }
        // Reached when no prefix matches or every matching searcher returns null.
        return new NotFoundSearcher().search(uri, header);
    }

    @Override
    public final synchronized Thread stopServer()
    {
        final Thread result = super.stopServer();
        instance = null;
        return result;
    }

    @Override
    public final void stop()
    {
        stopServer();
    }
}
