/*
 * Fetches fixed-size 131072-byte blocks of one piece over HTTP, sending a byte Range request for
 * each block. A downloader walks a fixed list of base URLs built from one configured host: until a
 * response code has been read once, a connection failure moves on to the next URL, and after that
 * errors propagate. Redirects are followed by hand and replace the stored URL, so later blocks go
 * straight to the redirected location. Timeouts are rethrown with the file, URL and byte range in
 * the message.
 */
package app.piece2;

import app.block.Block;
import blobs.BlobLocator;
import blobs.Piece;
import app.codec2.Formats;
import app.platform.PlatformSettings;
import app2.AppLifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ProxySettings;
import sys.Time;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlockHttpDownloader
{
  public static final String downloadHost;

  /**
   * Uses the httpDownloadHost setting when global settings exist and define it, otherwise a
   * built-in default host.
   */
  static
  {
    PlatformSettings settings = AppLifecycle.getGlobalSettings();
    String host = settings == null ? null : settings.getSetting("httpDownloadHost");
    downloadHost = host == null ? "content.filestore.example" : host;
  }

private static final Logger logger = LoggerFactory.getLogger(BlockHttpDownloader.class);

  /**
   * Tried in this order: plain HTTP, plain HTTP on port 38088, then HTTPS.
   */
  public static final List<String> baseUrls = Collections.unmodifiableList(Arrays.asList(
      new String[] {
        "http://"+downloadHost,
        "http://"+downloadHost+":38088",
        "https://"+downloadHost
      }
  ));
  
  private URL url;
/**
 * Index of the next base URL to try; selectNextUrl post-increments it, so it is 1 once the
 * constructor has run.
 */
private int urlIndex = 0;
  /**
   * True until a response code has been read once; only while it is true do connection failures
   * fall back to the next base URL.
   */
  private boolean firstAttempt = true;
  private final Piece fileKey;
  private final String filePath;
  private final Proxy proxy;
  
  public BlockHttpDownloader(Piece fileKey)
  {
    this.fileKey = fileKey;
    this.filePath = "/enccontents/"+new BlobLocator(fileKey).encode();
    selectNextUrl();
    this.proxy = new ProxySettings(AppLifecycle.getGlobalSettings()).toProxy();
  }
  private void selectNextUrl()
  {
    try
    {
      url = new URL(baseUrls.get(urlIndex++)+filePath);
      if (logger.isDebugEnabled()) logger.debug("using "+url+" to download file "+fileKey);
    }
    catch (MalformedURLException e)
    {
      throw new Error(e);
    }
  }
  public final Block downloadBlock(int blockIndex) throws IOException
  {
    long time = 0;
    if (logger.isDebugEnabled()) 
    {
      logger.debug("downloading block "+blockIndex+" of file "+fileKey);
      time = Time.millis();
    }
    InputStream in = openStream(blockIndex);
    // Reads until exactly 131072 bytes have arrived; one read call may return fewer, so len counts
    // what is still missing and read is the next write offset. A stream that ends early throws
    // EOFException.
    int len = 131072;
    byte[] buffer = new byte[131072];
    int read = 0;
    try
    {
      while (len > 0)
      {
        int r = in.read(buffer, read, len);
        if (r < 0) throw new EOFException("unexpected EOF while reading block "+blockIndex+": read: "+read+" pending: "+len+" downloading from "+url.toExternalForm());
        read += r;
        len -= r;
      }
      if (logger.isDebugEnabled()) 
      {
        time = Time.millis()-time;
        logger.debug("downloaded block "+blockIndex+" of file "+fileKey+": took "+Formats.formatCompactDuration(time));
      }
      return new Block(buffer);
    }
    catch (SocketTimeoutException s)
    {
      throw timeoutError(s, blockIndex * 131072L, rangeEnd(blockIndex));
    }
    finally
    {
      in.close();
    }
  }

  private SocketTimeoutException timeoutError(SocketTimeoutException s, long byteRangeStart, long byteRangeEnd) {
    SocketTimeoutException timeoutError = new SocketTimeoutException("timeout for file "+fileKey+" downloading from "+url.toExternalForm()+" byteRange "+ byteRangeStart+"-"+byteRangeEnd);
    timeoutError.initCause(s);
    return timeoutError;
  }

  private InputStream openStream(int blockIndex) throws IOException
  {
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(proxy);
    // Redirects are handled below so the new location can be stored in url and reused for later
    // blocks.
    urlConnection.setInstanceFollowRedirects(false);
    urlConnection.setConnectTimeout(10000);
    urlConnection.setReadTimeout(30000);
    // Block 3, for example, asks for bytes=393216-524287.
    long byteRangeStart = blockIndex * 131072L; 
    long byteRangeEnd = rangeEnd(blockIndex);
    urlConnection.addRequestProperty("Range", "bytes="+byteRangeStart+"-"+byteRangeEnd);
    try {
        int rc;
        try {
            rc = urlConnection.getResponseCode();
        } catch (IOException e) {
            // until a connection has succeeded once, fall back to the next base URL
            if (firstAttempt && urlIndex < baseUrls.size()) {
                selectNextUrl();
                return openStream(blockIndex);
            } else {
                throw e;
            }
        }
        firstAttempt = false;
        // Only 301, 302 and 303 are followed; every other code goes on to getInputStream.
        if (rc == 302 || rc == 301 || rc == 303)
        {
          String location = urlConnection.getHeaderField("Location");
          assert location != null : "received redirect without Location header";
          url = new URL(location);
          if (logger.isDebugEnabled()) logger.debug("got redirected to "+url.getHost()+" for further download of file "+fileKey);
          return openStream(blockIndex);
        }
        return  urlConnection.getInputStream();
    } catch (SocketTimeoutException s)
    {
      throw timeoutError(s, byteRangeStart, byteRangeEnd);
    }
  }
  // last byte offset of the block, inclusive
  private static long rangeEnd(int blockIndex)
{
return blockIndex * 131072L + 131072L - 1L;
}
}
