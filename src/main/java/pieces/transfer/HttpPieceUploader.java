/*
 * Uploads a ready piece over HTTP as one POST of its 32 blocks, then expects a 200 reply. The
 * upload URL is found by probing base URLs with HEAD and following a redirect, and the resolved
 * host is cached until an upload fails. A failure counter is raised by failed posts, non-200
 * replies and penalize, and cleared by success or a quiet period. canUpload uses that counter to
 * decide whether to keep trying.
 */
package pieces.transfer;

import app.block.Block;
import app.blob.UploadCallback;
import app.codec.BufferUtil;
import app.codec2.Encoder;
import app.events.TaskObserver;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.piece2.BlockHttpDownloader;
import app2.AppLifecycle;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ByteCountListener;
import net.talletra.ProxySettings;
import stream.transfer.SyncReference;
import sys.Time;

public class HttpPieceUploader extends PieceTransferBase
{
	private static final Logger log = LoggerFactory.getLogger(HttpPieceUploader.class);

	private String host = null;

	private int consecutiveFailures = 0;

	/**
	 * Set when each post starts, not only on failure, so canUpload measures the time since the
	 * last attempt.
	 */
	private long lastFailureTime = 0;

	private final UploadCallback locks;

	private final Proxy proxy;

	public HttpPieceUploader(UploadCallback locks)
	{
		proxy = new ProxySettings(AppLifecycle.getGlobalSettings()).toProxy();
		this.locks = locks;
	}

	// onPieceReady是PieceVerifier定义的接口
	@Override
	public final void onPieceReady(TaskObserver observer, SyncReference handler, PieceHash pieceId,
			PieceHashes hashes, Block[] blocks, long dataLength) throws IOException
	{
		// postPiece only writes the body and checkResponse reads the status, so both steps are
		// needed for the failure counter to change.
		HttpURLConnection conn = this.postPiece(pieceId, blocks, dataLength, observer, this.progress);
		this.checkResponse(conn);
	}

	public final HttpURLConnection postPiece(PieceHash pieceId, Block[] blocks, long dataLength,
			TaskObserver observer, ByteCountListener progress) throws IOException
	{
		try
		{
			// Exactly 32 blocks, matching the 32 flag bytes added to the content length in
			// sendBlocks.
			assert blocks.length == 32 : blocks.length;
			this.lastFailureTime = Time.millis();
			// Holds the piece id followed by the 8-byte data length; the bytes written are encoded
			// into the URL path.
			ByteBuffer buffer = ByteBuffer.allocate(28);
			pieceId.write(buffer);
			buffer.putLong(dataLength);
			((Buffer) buffer).flip();
			URL url = this.resolveUploadUrl("/pieceupload/" + Encoder.encode(BufferUtil.readRemaining(buffer)));
			log.info("sending piece " + pieceId + " to " + url);
			return this.sendBlocks(url, blocks, observer, progress);
		}
		catch (IOException cause)
		{
			this.consecutiveFailures++;
			String message = "Failed to upload piece " + pieceId + " to host: "
					+ (this.host == null ? "not set" : this.host + ", consecutive failures = " + this.consecutiveFailures);
			// Clearing the host makes the next upload resolve its URL again instead of reusing the
			// one that failed.
			this.host = null;
			throw (IOException) new IOException(message).initCause(cause);
		}
	}

	public final void penalize()
	{
		// Adding three reaches the canUpload limit on its own, which blocks uploads until a 200
		// reply or a quiet period resets the count.
		this.consecutiveFailures += 3;
	}

	public final boolean canUpload()
	{
		// If more than 600000 ms have passed since the last attempt started, the count resets, so
		// even after 5 failures a long idle period returns true.
		if ((Time.millis() - this.lastFailureTime) > 600000)
		{
			this.consecutiveFailures = 0;
		}
		return this.consecutiveFailures < 3;
	}

	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	private HttpURLConnection sendBlocks(URL url, Block[] blocks, TaskObserver observer, ByteCountListener progress)
			throws IOException
	{

		HttpURLConnection conn = (HttpURLConnection) url.openConnection(this.proxy);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(600000);
		conn.setDoOutput(true);
		// Each non-empty block counts as 131072 bytes, so the fixed length fits only if its data
		// has that size. For example, 30 data blocks and 2 empty ones give 3932160 plus 32 flag
		// bytes, which is 3932192.
		int contentLength = 0;
		for (Block b : blocks)
		{
			if (!isZeroBlock(b))
			{
				contentLength += 131072;
			}
		}
		// 每个区块各有一个字节的标记
		contentLength += 32;
		conn.setFixedLengthStreamingMode(contentLength);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = conn.getOutputStream();
		try
		{
			for (Block v : blocks)
			{
				if (isZeroBlock(v))
				{
					out.write(0);
					if (progress != null)
					{
						progress.onWritten(1);
					}
				}
				else
				{
					out.write(1);
					// Called before each data block is written; empty blocks skip this call.
					this.locks.accept(observer);
					out.write(v.getData());
					out.flush();
					if (progress != null)
					{
						progress.onWritten(v.getData().length + 1);
					}
					observer.onProgress(256L);
					observer.onComplete();
				}
			}
		}
		catch (Throwable cause)
		{
			// On any failure the stream is closed and the original cause is rethrown; a close
			// error is only logged.
			try
			{
				out.close();
			}
			catch (IOException closeError)
			{
				log.warn("IOException while posting " + url, closeError);
			}
			throw cause;
		}
		try
		{
			out.close();
		}
		catch (IOException cause)
		{
			log.warn("IOException while posting " + url, cause);
			throw cause;
		}
		return conn;
	}

	public final void checkResponse(HttpURLConnection conn) throws IOException
	{
		try
		{
			int code = conn.getResponseCode();
			// A non-200 status counts as a failure and, like a read error, is wrapped below with
			// the URL.
			if (code != 200)
			{
				this.consecutiveFailures++;
				throw new IOException("piece upload failed with " + code + " : " + conn.getResponseMessage()
						+ ", consecutive failure = " + this.consecutiveFailures);
			}
			this.consecutiveFailures = 0;
		}
		catch (IOException cause)
		{
			String message = "url = " + conn.getURL();
			throw (IOException) new IOException(message).initCause(cause);
		}
	}

	private static boolean isZeroBlock(Block block)
	{
		// Empty blocks are sent as a single 0 flag byte with no data.
		return block == Block.EMPTY || block.equals(Block.EMPTY);
	}

	// 将相对路径变成完整的URL路径
	private URL resolveUploadUrl(String suffix) throws IOException
	{
		String host = this.host;
		try
		{
			// Probing happens only when no host is cached. A cached host is joined to the suffix
			// without being checked.
			if (host == null)
			{
				boolean first = true;
				Iterator<String> itr = BlockHttpDownloader.baseUrls.iterator();
				while (itr.hasNext())
				{
					host = itr.next();
					URL url = new URL(host + suffix);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(this.proxy);
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("HEAD");
					conn.setInstanceFollowRedirects(false);
					final int responseCode;
					try
					{
						responseCode = conn.getResponseCode();
					}
					catch (IOException d)
					{
						log.warn("failed to connect to " + host, d);
						// Only the first base URL may fail to connect and be skipped, and only
						// when another URL remains. Any later connect failure aborts the search.
						if (!first || !itr.hasNext())
						{
							throw d;
						}
						continue;
					}
					first = false;
					if (responseCode == 302 || responseCode == 301 || responseCode == 303)
					{
						String redirectUrl = conn.getHeaderField("Location");
						assert redirectUrl != null : "received redirect without Location header";
						// The host is the part before /pieceupload/, so a redirect to
						// h/pieceupload/x caches h. A redirect without that part is logged and the
						// next base URL is tried.
						if (redirectUrl.indexOf("/pieceupload/") > 0)
						{
							this.host = redirectUrl.substring(0, redirectUrl.indexOf("/pieceupload/"));
							return new URL(redirectUrl);
						}
						log.warn("received invalid redirect location: " + redirectUrl);
					}
					else
					{
						if (responseCode == 200)
						{
							// A direct 200 returns the probed URL but leaves the host field unset,
							// so the next upload probes again.
							return url;
						}
						throw new IOException("unexpected http status code while testing upload url: " + responseCode + " : "
								+ conn.getResponseMessage() + ", url = " + url);
					}
				}
				throw new IOException("failed to find a valid upload url");
			}
			return new URL(host + suffix);
		}
		catch (IOException cause)
		{
			throw (IOException) new IOException("host = " + host).initCause(cause);
		}

	}

}
