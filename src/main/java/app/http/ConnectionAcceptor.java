/*
 * Accepts connections for an HttpServer on its own thread, passing each accepted socket with the
 * server to a new ConnectionHandler until the server socket is closed.
 */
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
        // Runs until the server socket is closed. Other IOExceptions are logged and accepting
        // continues.
        while (true)
        {
            try
            {
                new ConnectionHandler(this.server, this.server.serverSocket.accept());
            }
            catch (final IOException e)
            {
                // Closing the socket in stopServer makes accept throw, and this check is how the
                // thread ends.
                if (this.server.serverSocket.isClosed())
                {
                    return;
                }
                e.printStackTrace();
            }
        }
    }

}
