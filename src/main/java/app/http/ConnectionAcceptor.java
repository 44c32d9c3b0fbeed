package app.http;

import java.io.IOException;

final class ConnectionAcceptor implements Runnable
{
    final HttpServer server;

    ConnectionAcceptor(final HttpServer server)
    {
        this.server = server;
    }

    @Override
    public final void run()
    {
        try
        {
            // Runs until accept() throws. Any IOException, not only the one from closing, ends
            // this thread.
            while (true)
            {
                new ConnectionHandler(this.server, this.server.serverSocket.accept());
            }
        }
        catch (final IOException ignored)
        {
        }
    }

}
