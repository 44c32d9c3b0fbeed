package com.lanladex.android.streaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Serves one connection of the stream server on its own thread: reads the request headers (names
 * in lower case), asks the server for the response and writes it, body included, then closes the
 * connection. A HEAD request gets the headers only.
 */
final class ConnectionHandler implements Runnable {

    private final StreamServer server;
    private final Socket socket;

    ConnectionHandler(StreamServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        Thread thread = new Thread(this, "NanoHTTPD Request");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(server.uncaughtHandler);
        synchronized (server.threads) {
            server.threads.add(thread);
        }
        thread.start();
    }

    @Override
    public final void run() {
        StreamResponse response = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String method = requestLine.split(" ")[0].toUpperCase(Locale.US);
            Properties headers = new Properties();
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            response = server.serve(headers);
            if (response != null) {
                send(response, !"HEAD".equals(method));
            }
        } catch (IOException e) {
            // the player closed the connection
        } catch (InterruptedException e) {
            // the server was stopped while sending
        } finally {
            if (response != null && response.data != null) {
                server.releaseStream(response.data);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (server.threads) {
                server.threads.remove(Thread.currentThread());
            }
        }
    }

    private void send(StreamResponse response, boolean withBody) throws IOException, InterruptedException {
        OutputStream out = socket.getOutputStream();
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.0 ").append(response.status).append("\r\n");
        head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        synchronized (StreamServer.gmtDateFormat) {
            head.append("Date: ").append(StreamServer.gmtDateFormat.format(new Date())).append("\r\n");
        }
        for (Enumeration<?> names = response.headers.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            head.append(name).append(": ").append(response.headers.getProperty(name)).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (withBody && response.data != null) {
            long remaining = -1;
            String length = response.headers.getProperty("Content-Length");
            if (length != null) {
                remaining = Long.parseLong(length);
            }
            byte[] buffer = new byte[Math.max(1, Math.min(server.remoteBufferSize, 64 * 1024))];
            InputStream data = response.data;
            while (remaining != 0) {
                server.checkStopped();
                int want = remaining < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
                int n = data.read(buffer, 0, want);
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                if (remaining > 0) {
                    remaining -= n;
                }
            }
        }
        out.flush();
    }
}
