/*
 * Schedules block reads on a single worker queue: readBlock returns a BlockRequest at once and
 * queues a PieceRequestTask whose scheduleBlock either answers from the cache, waits for the piece
 * tree, or attaches the request to a PieceDownload kept per piece hash in peersByHash. After each
 * task, process drains the request queue into the BlockSender while the rate limiter allows, then
 * fails the requests the queue hands back as stale. Network results come back through onBlockData
 * and onBlockFailed, which queue tasks so PieceDownload state changes on the worker thread.
 */
package app.piece2;

import app.block.Block;
import block.driver.BlockSender;
import blobs.Blob;
import app.cache2.CacheBackend;
import app.cache2.CacheKey;
import app.cache.segment.PieceSource;
import app.message.QuotaRecord;
import app.piece.PieceHash;
import app.reports.ReportBatcher;
import app2.AppLifecycle;
import async.Future2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import sys.QueueWorker;
import sys.Time;

import java.io.IOException;
import java.util.HashMap;

public class Downloader extends QueueWorker implements BlockReader
{
static final Logger logger = LoggerFactory.getLogger(Downloader.class);

final Runnable clearFlagTask = new ClearFlagTask(this);
private final Runnable retryTask = new RetryTask(this);


final CacheBackend blockStore;
private final BlockSender requestScheduler;
	
	/** Timer to limit excessive request bursts in throttling situations. */
private final BlockThrottle rateLimiter;
	
		/**
		 * pending holds the queued block downloads; queued is true from scheduling a delayed retry
		 * until ClearFlagTask runs; peersByHash holds one active PieceDownload per piece hash.
		 */
		final RequestQueue pending;
		boolean queued;
		final HashMap<PieceHash,PieceDownload> peersByHash;

	@Override
public final Future2 readBlock(PieceSource abp, int blockIndex, Priority priority)
	{
		return newBlockRequest(abp, blockIndex, priority);
	}

	@Override
	protected final void process(Object task)
	{
		((Runnable) task).run();
		
		long now = Time.millis();
		long staleLimit = now - 10000L;
		
		while (true)
		{
			try
			{
				while (true)
				{
					long delay = rateLimiter.getDelayMillis();
					// With more than 100 ms still to wait, dispatch stops and a single RetryTask
					// is scheduled; it ends in a ClearFlagTask on this queue, and processing that
					// task runs this loop again.
					if (delay > 100)
					{
						if (!queued)
						{
							queued = true;
							TaskExecutor.instance.submitAfter(delay, retryTask);
						}
						break;
					}
					
					QueuedDownload pop = pending.pollReady(staleLimit);
					if (pop == null) {
						break;
					}
					assert !pop.request.isDone();
					assert pop.request.getPeer().getBlock(pop.request.getBlockIndex()) == pop.request;
					
					PeerMessageHandler handler =  new PeerMessageHandler(this, pop.request);
					requestScheduler.sendPieceRequest(handler, pop.token, pop.offset, pop.range, pop.data);
					rateLimiter.advance();
				}
				break;
			}
			catch (PeerException e)
			{
				// A PeerException ends only that peer; the outer loop then resumes dispatching the
				// other queued requests.
				logger.warn("Discarding inactive piece download "+e.getPeer());
				finishPeer(e.getPeer(), true);
			}
		}

		discardStale(now);
	}
    
    
    
	public Downloader(			
		CacheBackend blockStore,
		BlockSender requestScheduler,
		BlockThrottle rateLimiter
	)
	{
		super("Downloader");
        this.blockStore           = blockStore;
        this.requestScheduler     = requestScheduler;
		this.rateLimiter          = rateLimiter;
		
		pending         = new RequestQueue();
		queued          = false;
		peersByHash     = new HashMap<PieceHash, PieceDownload>();
	}
	
	
	
	private void discardStale(long now)
	{
		// Each request stealFromQueues hands back for the ten-second limit is failed with a
		// discarded error through onBlockFailed, which queues a BlockFailureTask instead of
		// failing it inline.
		QueuedDownload pop = pending.stealFromQueues(10000, now);
		while (pop != null)
		{
			assert !pop.request.isDone();
			assert pop.request.getPeer().getBlock(pop.request.getBlockIndex()) == pop.request;
			onBlockFailed(pop.request, new IOException("discarded"));
			pop = pending.stealFromQueues(10000, now);
		}		
	}

	@Override
	public final synchronized void awaitWork() throws
	InterruptedException
	{
        if (!queued)
            pending.checkIdle();
        super.awaitWork();
    }
    
    

    final BlockRequest newBlockRequest(PieceSource abp, final int blockId, Priority priority)
	{
        Exception creationTrace = new Exception();
        BlockRequest br = new BlockRequest(priority);
		submit(new PieceRequestTask(this, abp, blockId, br, creationTrace));
		return br;
	}
	
	

	public final void onBlockData(BlockRequest blockRequest, Block blockData)
	{
		submit(new BlockDataTask(this, blockRequest, blockData));
	}
	
	
	
	public final void onBlockFailed(BlockRequest blockRequest, IOException e)
	{
        String msg = "request failed for block " + blockRequest.getBlockIndex();
        if (e.getMessage() == null) {
            logger.error(msg, e);
        } else {
            logger.warn(msg + ": " + e.getMessage());
    }
		submit(new BlockFailureTask(this, blockRequest, e));
	}

	/**
	 * Must run on the worker thread: reports the peer's block counts and completion time, removes
	 * it from peersByHash and flushes its blocks to the block store; an IOException from the flush
	 * becomes a RuntimeException.
	 */
	void finishPeer(PieceDownload peer, boolean failed)
	{
		try
		{
			assert Thread.currentThread() == thread;
			ReportBatcher.submit(new QuotaRecord(failed, peer.getVerifiedBlocks(), peer.getNetworkBlocks(), peer.getCompletionTime(), 
                    AppLifecycle.getGlobalSettings().getUserName()));
			PieceDownload removedBlockDownloader = peersByHash.remove(peer.getPiece());
			assert removedBlockDownloader == peer : removedBlockDownloader + ", " + peer;
			peer.flushToCache(blockStore);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	

	static void scheduleBlock(Downloader self, PieceSource abp, final int blockId, BlockRequest blockRequest, Exception creationTrace)
	{
		final Exception errorTrace = new Exception(creationTrace);
		
        // Block ids run 32 per chunk: block id 70 is chunk 2, block index 6.
        final int chunkIndex = blockId / 32;
        Blob tree = abp.getResolved();
    	if (tree == null)
		{
    		// Without a resolved tree the request waits; TreeResponseCallback queues a
    		// TreeDataTask that calls this method again once the tree arrives.
    		abp.requestPiece(new TreeResponseCallback(self, blockRequest, abp, blockId, errorTrace), chunkIndex);
		}
		else
		{
			try
            {
				final byte blockIndex = (byte)(blockId % 32);
                final PieceHash hash = tree.getPiece(chunkIndex);
				final CacheKey blockKey = new CacheKey(hash, blockIndex);
				PieceDownload downloader = self.peersByHash.get(hash);
				// set when the request was already answered from the cache or has failed
				boolean handled = false;
									
				// No active download for this piece: a cache hit completes the request as forced;
				// otherwise a new PieceDownload is loaded from the cache, asked for a location and
				// registered.
				if (downloader == null)
				{
					try
					{
						final Block block = self.blockStore.get(blockKey);
                        if (block != null) {
							blockRequest.complete(block, true);
							handled = true;
						}
						else
						{
							try
							{
								downloader = new PieceDownload(hash);
								downloader.loadFromCache(self.blockStore);
								abp.requestLocation(new DownloadCallback(self, hash, downloader), hash);
								self.peersByHash.put(hash, downloader);
							}
							catch (PeerException e)
							{
								// A PeerException during setup is taken to mean the block is now
								// cached, so it is read again and returned, and the new download
								// is not registered.
								final Block cached = self.blockStore.get(blockKey);
								assert cached != null : hash + ", " + e;
								blockRequest.complete(cached, true);
								handled = true;
							}
						}
					}
					catch (IOException e)
					{
						blockRequest.fail(e);
						handled = true;
					}
				}
				
				if (!handled)
				{
					try
					{
						blockRequest.assignPeer(downloader, blockIndex);
						downloader.addBlock(blockRequest);
						downloader.requestBlocks(self.pending);
					}
					catch (DownloadFailedException e)
					{
						self.finishPeer(downloader, false);
					}
					catch (PeerException e)
					{
						self.finishPeer(downloader, true);
					}
				}


                // Prefetch: an ASAP request for block index 23 or higher queues a HINT request for
                // the first block of the next chunk when one exists; block id 87 (chunk 2, index
                // 23) requests block id 96.
                if (blockRequest.getPriority().isAsap()
                    && blockIndex > 22)
                {
                    int cnId = chunkIndex + 1;
                    if (cnId < tree.getPieceCount())
                        self.newBlockRequest(abp, cnId * 32, Priority.HINT);
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                logger.debug("@sam: #7493: " + e, errorTrace);
                logger.debug("Bug 7493, perms " + abp + ", " + blockId + ", " + blockRequest, e);
				blockRequest.fail(new IOException(e));
			}
		}
	}
}
