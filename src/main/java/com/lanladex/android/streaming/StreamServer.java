/*
 * Serves one downloadable source over HTTP on a loopback port. The constructor waits for the
 * source, caches its size and name, binds the socket and starts a daemon accept thread. For each
 * request, serve builds a response from the lower-case request headers. It picks a MIME type from
 * the file extension, honours a single byte range or an If-None-Match ETag, and wraps a fresh
 * source stream in a throttled or unthrottled reader, optionally buffered. Every stream it opens
 * is tracked in openStreams until releaseStream removes and closes it. stop marks the server
 * stopped, closes the socket and starts a separate daemon shutdown thread.
 */
package com.lanladex.android.streaming;

import android.util.Log;

import com.lanladex.roof.fileio.FileIOInputStream;

import app.error.FlaggedException;
import app.io.RoofFile;
import torrent.DownloadableTorrent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class StreamServer {
  /**
   * Formats HTTP-style dates, fixed to GMT and to US day and month names so the output does not
   * depend on the device locale.
   */
  static SimpleDateFormat               gmtDateFormat;
  static {
    gmtDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'",
        Locale.US);
    gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  private static Hashtable<String, String> mimeTypes        = new Hashtable<String, String>();
  static {

    // Tokens alternate between extension and MIME type, and the default delimiters split on both
    // tabs and spaces, so each pair is read by two nextToken calls; keys are lower case to match
    // the lower-cased extension in createResponse.
    StringTokenizer st = new StringTokenizer(
        "css		text/css "
            + "htm		text/html "
            + "html		text/html "
            + "xml		text/xml "
            + "txt		text/plain "
            + "asc		text/plain "
            + "gif		image/gif "
            + "jpg		image/jpeg "
            + "jpeg		image/jpeg "
            + "png		image/png "
            + "mp3		audio/mpeg "
            + "m3u		audio/mpeg-url "
            + "mp4		video/mp4 "
            + "ogv		video/ogg "
            + "flv		video/x-flv "
            + "mov		video/quicktime "
            + "swf		application/x-shockwave-flash "
            + "js			application/javascript "
            + "pdf		application/pdf " + "doc		application/msword "
            + "ogg		application/x-ogg "
            + "zip		application/octet-stream "
            + "exe		application/octet-stream "
            + "class		application/octet-stream ");
    while (st.hasMoreTokens()) {
      mimeTypes.put(st.nextToken(), st.nextToken());
    }
  }

  /**
   * Chosen once in the constructor from the type of the data source.
   */
  final int                           remoteBufferSize;
  // source to stream from
  private final DownloadableTorrent   dataSource;

  // port the server socket listens on
  private final int                   port;

  // how we handle serverSocket exceptions
  ErrorCallback                       errorListener;
  /**
   * Volatile so that a flag set by stop() on one thread is seen by other threads calling
   * checkStopped, without locking.
   */
  volatile boolean                    stopped;
  final ServerSocket                  serverSocket;
  private long                        fileLength;                           // keep
                                                                             // so
                                                                             // we
                                                                             // only
                                                                             // compute
                                                                             // once
  private String                      filePath;                             // keep
                                                                             // so
                                                                             // we
                                                                             // only
                                                                             // compute
                                                                             // once
  StreamEventListener                 rateLimiter;
  // size of the BufferedInputStream put in front of the source, 0 for none
  private final int                   localBufferSize;

  Thread                              thread;
  /**
   * Holds every stream opened by createResponse until releaseStream removes it; all access
   * synchronizes on the list itself.
   */
  final List<InputStream>             openStreams = new ArrayList<InputStream>(1);
  final List<Thread>                  threads     = new ArrayList<Thread>(1);
  Thread                              serverThread;
  Thread.UncaughtExceptionHandler     uncaughtHandler;

  /**
   * Opens the server socket and starts the thread accepting connections.
   * 
   * @param port
   *          the port to listen on.
   * @param dataSource
   *          the data source to stream from.
   * @param localBufferKB
   *          the local read buffer size, 0 for no buffering
   * @param rateLimiter
   *          if set, reads from the source are throttled
   * @param errorListener
   *          notified of uncaught exceptions
   * @throws IOException
   *           if the server socket can't be opened.
   */
  public StreamServer(final int port,
                      final DownloadableTorrent dataSource,
                      final int localBufferKB,
                      final StreamEventListener rateLimiter,
                      final ErrorCallback errorListener)
      throws FlaggedException, IOException, InterruptedException {
    // The handler reads errorListener only when an exception arrives, so the listener assigned
    // below is the one it uses.
    uncaughtHandler = new ServerUncaughtHandler(this);
    this.port = port;
    this.dataSource = dataSource;
    this.rateLimiter = rateLimiter;
    this.errorListener = errorListener;
    // RoofFile sources use the file reader's maximum read size; all other sources use a fixed
    // 131072 bytes.
    this.remoteBufferSize = dataSource instanceof RoofFile ? FileIOInputStream.MAX_READ_SIZE
        : 131072;
    this.localBufferSize = localBufferKB;
    // Blocks until the source is ready, bounded by the 10000 argument, so the size and name read
    // next can be cached once for all requests.
    dataSource.awaitReady(10000);
    fileLength = dataSource.getSize();
    filePath = dataSource.getName();
    // A backlog of 0 lets ServerSocket use its default; the bind address goes through host(), so a
    // system property can move it to another loopback address.
    serverSocket = new ServerSocket(port, 0, InetAddress.getByName(host("127.0.0.1")));
    serverThread = new Thread(
        new ServerAcceptLoop(this), 
        "NanoHTTPD Socket");
    // Daemon, so the accept thread does not keep the process alive on its own.
    serverThread.setDaemon(true);
    serverThread.start();
  }

  /**
   * Returns the HTTP response for a request with the given headers.
   */
  public final StreamResponse serve(final Properties parms) {
    return createResponse(parms);
  }

  /**
   * returns a HTTP-Reponse object with the fitting status code and response
   */
  private StreamResponse createResponse(final Properties parms) {
    StreamResponse res = null;
    InputStream currentStream = null;

    try {
      // Get MIME type from file name extension, if possible
      String mime = null;
      // For example, "Song.MP3" gives "mp3" and audio/mpeg; a name with no dot, or an extension
      // missing from the table, falls back to application/octet-stream.
      final int dot = filePath.lastIndexOf('.');
      if (dot >= 0) {
        mime = mimeTypes.get(filePath.substring(dot + 1).toLowerCase());
      }
      if (mime == null) {
        mime = "application/octet-stream";
      }

      // Support (simple) skipping:
      long startFrom = 0;
      long endAt = -1;
      // Header names are looked up in lower case, so callers must pass lower-cased keys.
      String range = parms.getProperty("range");
      if (range != null) {
        if (range.startsWith("bytes=")) {
          range = range.substring("bytes=".length());
          final int minus = range.indexOf('-');
          // "bytes=100-199" gives startFrom 100 and endAt 199. "bytes=100-" sets startFrom to 100,
          // then fails to parse the empty end, leaving endAt at -1. "bytes=-500" has its '-' at
          // index 0, so nothing is parsed and startFrom stays 0.
          if (minus > 0) {
            try {
              startFrom = Long.parseLong(range.substring(0, minus));
              endAt = Long.parseLong(range.substring(minus + 1));
            } catch (final NumberFormatException nfe) {
            }
          }
        }
      }
      // Covers the path, length and requested range. For example, the same file asked for with
      // bytes=0- and with bytes=100- gets two different tags.
      final String etag = Integer.toHexString((filePath + fileLength
          + startFrom + endAt).hashCode());

      currentStream = null;
      try {
        // Each request opens its own stream, after waiting again for the source to be ready.
        dataSource.awaitReady(10000);
        final InputStream rawStream = dataSource.getDownloader().openStream();
        // Four combinations. A localBufferSize of 0 means no BufferedInputStream; otherwise the
        // value is passed unchanged as the buffer size. A null rateLimiter selects the unthrottled
        // wrapper.
        currentStream = localBufferSize == 0 ? rateLimiter == null ? new UnthrottledInputStream(
                                                 this, rawStream)
                                                 : new ThrottledInputStream(
                                                     this, rawStream)
                          : rateLimiter == null ? new UnthrottledInputStream(
                              this, new BufferedInputStream(rawStream,
                                  localBufferSize))
                              : new ThrottledInputStream(this, new BufferedInputStream(
                                  rawStream,
                                  localBufferSize));
        // Registered before any response is built, so every exit path below either hands the
        // stream to a response or releases it.
        synchronized (openStreams) {
          openStreams.add(currentStream);
        }
      } catch (final FlaggedException fe) {
        Log.e("lanladex.streaming.NanoHTTPD", "can't get file InputStream for "
            + filePath, fe);
        // Unchecked, so the IOException handler below does not turn it into a 403; it propagates
        // out of serve.
        throw new RuntimeException("can't get file InputStream for " + filePath,
            fe);
      } catch (final InterruptedException ie) {
        // An interrupted wait yields a null response, returned before the Accept-Ranges header is
        // added.
        return null;
      } catch (final IOException ioe) {
        if (ioe.getCause() instanceof InterruptedException) {
          return null;
        }
        // Any other I/O failure goes to the outer handler, which answers 403.
        throw ioe;
      }

      final long fileLen = fileLength;
      if (range != null && startFrom >= 0) {
        // A start at or past the end gets a 416 with no body. For example, with a 1000-byte file,
        // "bytes=1000-" lands here.
        if (startFrom >= fileLen) {
          res = new StreamResponse(this, "416 Requested Range Not Satisfiable",
              "text/plain",
              "");
          res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
          res.addHeader("ETag", etag);
          // A 416 has no body stream, so the opened stream is released at once.
          releaseStream(currentStream);
        }
        else {
          // An open-ended range runs to the last byte: with a 1000-byte file, "bytes=100-" becomes
          // 100-999 and newLen 900.
          if (endAt < 0) {
            endAt = fileLen - 1;
          }
          long newLen = endAt - startFrom + 1;
          // A reversed range such as "bytes=500-100" would give a negative length; it is clamped
          // to 0.
          if (newLen < 0) {
            newLen = 0;
          }

          // Skips before the stream is handed to the response, so the body starts at startFrom.
          currentStream.skip(startFrom);

          res = new StreamResponse(this, "206 Partial Content",
              mime,
              currentStream);
          res.addHeader("Content-Length", "" + newLen);
          res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt
              + "/" + fileLen);
          res.addHeader("ETag", etag);
        }
      }
      else {
        // The ETag is compared only when no usable range was given; a match returns 304 with an
        // empty body.
        if (etag.equals(parms.getProperty("if-none-match"))) {
          res = new StreamResponse(this, "304 Not Modified",
              mime,
              "");
          releaseStream(currentStream);
        }
        else {
          res = new StreamResponse(this, "200 OK", mime, currentStream);
          res.addHeader("Content-Length", "" + fileLen);
          res.addHeader("ETag", etag);
        }
      }
    } catch (final IOException ioe) {
      // Any IOException while opening, skipping or building becomes a 403, and the stream is
      // released if it was already opened.
      res = new StreamResponse(this, "403 Forbidden",
          "text/plain",
          "FORBIDDEN: Reading file failed.");
      Log.w("lanladex.streaming.NanoHTTPD", "", ioe);
      if (currentStream != null) {
        releaseStream(currentStream);
      }
    }

    // Added to every response that reaches this point, whatever its status.
    res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server
                                             // accepts partial byte ranges
    return res;
  }

  /**
   * Stops the serverSocket.
   */
  public final void stop() {
    // Set before the socket closes, so threads polling checkStopped see the stop as early as
    // possible.
    stopped = true;
    try {
      // Closing the socket makes the blocked accept() in ServerAcceptLoop throw, which ends the
      // accept thread.
      serverSocket.close();
    } catch (final IOException ioe) {
      Log.w("lanladex.streaming.NanoHTTPD", "error stopping NanoHTTPD");
    }
    // The remaining shutdown work runs on its own daemon thread, so stop() returns without waiting
    // for it.
    final Thread stopper = new Thread(new FileServerShutdownTask(this),
        "NanoHTTPD stopper");
    stopper.setDaemon(true);
    stopper.start();
  }

  /**
   * Throws an InterruptedException once the server has been stopped.
   */
  final void checkStopped() throws InterruptedException {
    if (stopped) {
      throw new InterruptedException();
    }
  }

  /**
   * Removes the stream under the list's lock, then closes it outside the lock; a failed close is
   * only logged.
   */
  final void releaseStream(final InputStream stream) {
    synchronized (openStreams) {
      openStreams.remove(stream);
    }
    try {
      stream.close();
    } catch (final IOException ioe) {
      Log.w("lanladex.streaming.NanoHTTPD", "error closing stream", ioe);
    }
  }

  /**
   * The loopback address the servers bind and the players read from: the setting
   * lanladex.stream.address (another 127.x.y.z, so parallel runs don't share ports), else the given
   * one.
   */
  static String host(final String given) {
    return System.getProperty("lanladex.stream.address", given);
  }

  protected final int getPort() {
    return port;
  }
}
