/*
 * Represents one pending block read as a Future2 that a PieceDownload fills in, plus scheduling
 * state for the request queue. Requests for the same block index form a singly linked chain
 * through next: addListener appends at the tail, and complete and fail pass the outcome on to next
 * through copyTo. Priority only rises, and a rise on a still-queueable request sets needsRequeue,
 * so shouldRequeue reports it until clearRequeue. toString shows the derived status: success,
 * fail, sent, wants requeue or on queue.
 */
package app.piece2;

import app.block.Block;
import async.Future2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.Time;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

public class BlockRequest extends Future2
{
	private static final Logger logger = LoggerFactory.getLogger(BlockRequest.class);
	/**
	 * Static, so the over-limit warning in addListener is logged at most once per fifteen minutes
	 * across all requests.
	 */
	private static volatile long lastWarningTime = Long.MIN_VALUE;

	private byte blockIndex;
	private boolean cancelled = false;
	private boolean forced = false;
    private IOException failure = null;
    private BlockRequest next = null;
    private PieceDownload peer = null;
    /**
     * Counts listeners appended through this node, including those forwarded further down the
     * chain.
     */
    private volatile int appendCount = 0;
	private boolean needsRequeue = true;
    private Priority priority;
    
    private final Exception creationTrace;
    private final long creationTime;
	/**
	 * Callers must pass an IOException; any other exception type fails the cast.
	 */
	@Override
	public final void fail(final Exception e) {
		fail((IOException) e);
	}

	@Override
	public final void complete(final Object result) {
		complete((Block) result, false);
	}




	public BlockRequest(final Priority priority)
	{
        this.priority = priority;
        this.creationTrace = new Exception("BlockRequest instantiation");
        this.creationTime  = Time.nanoTime();
    }
    
	
    public BlockRequest(PieceDownload peer, byte blockIndex, Priority priority)
	{
        this(priority);
		assignPeer(peer, blockIndex);
	}
	
    public final void assignPeer(PieceDownload peer, byte blockIndex)
	{
		this.peer = peer;
        this.blockIndex = blockIndex;
	}
	
    public final byte getBlockIndex()
	{
		return blockIndex;
    }
	
	/**
	 * Beyond 100 appends the new request is not linked at all and only a debug log is written;
	 * that log's exception has the other request's creation trace as cause, itself caused by this
	 * one's, and the IllegalStateException initCause throws when a trace already has a cause is
	 * swallowed.
	 */
	public final void addListener(BlockRequest other)
	{
    	assert blockIndex == other.blockIndex:
			"Can only append blockrequests of the same number. Current: "+blockIndex+", next: "+other.blockIndex;
		if (appendCount > 100) {
		    long now = Time.nanoTime();
		    long nextTime = lastWarningTime;
		    // 15 * 60 * 10^9 nanoseconds is fifteen minutes.
		    if (now >= nextTime + 15 * 60L * 1000000000L) {
		        lastWarningTime = now;
		        IllegalStateException e = new IllegalStateException("append call");
	            try {
	                e.initCause(other.creationTrace)
                     .getCause()
                     .initCause(this.creationTrace);
	            } catch (IllegalStateException e2) { }
		            
    		    String part1 = "Too many block requests (limit 100) added to " + this + " (age " + formatAge(now - this.creationTime) + ")";
    		    String part2 = ": " + other + " (age " + formatAge(now - other.creationTime) + ")";
    		    logger.debug("#7344/#8277: " + part1 + part2, e);
		    }
		}
		else
		{
		    appendCount++;
			if (next == null) {
				next = other;
				copyTo(next);
			}
			else
				next.addListener(other);
	
			// The head adopts the appended request's priority when it is higher.
			raisePriority(other.priority);
	    }
	}
	
	
	
	public final void cancel()
	{
		cancelled = true;
	}
	
    public final boolean isCancelled()
	{
		return cancelled;
	}



    /**
     * Queueable means not cancelled, not done and still open; only such requests get needsRequeue
     * set by raisePriority.
     */
    public final boolean isQueueable()
	{
        return !cancelled && !done && isOpen();
	}



	public final PieceDownload getPeer()
	{
		return peer;
	}



	public final Priority getPriority()
	{
		return priority;
	}



    public final boolean isForced()
	{
		return forced;
	}
	
	
	public final boolean isOverflow()
	{
		return blockIndex >= 32;
	}



    /**
     * Once a request has failed, it drops to HINT for scheduling.
     */
    public final Priority getEffectivePriority()
	{
		return isOpen() ? priority : Priority.HINT;
    }
    
    
    
    public final void fail(IOException e)
    {
        super.fail(e);
        super.copyTo(next);
    }
    
    
	
	public final void setFailure(IOException e)
	{
		failure = e;
	}
	
	
	
	public final boolean isOpen()
	{
        return failure == null && !super.isFailed();
	}
	
	
	
	public final boolean isNotRequeued()
	{
		return !needsRequeue;
	}
	
	
	
	public final void raisePriority(Priority priority)
	{
		if (priority.isHigherThan(this.priority))
		{
			this.priority = priority;
			if (isQueueable()) needsRequeue = true;
		}
	}
	
	
	
	public final boolean shouldRequeue()
	{
		return isQueueable() && needsRequeue;
	}
	
	public final void clearRequeue()
	{
		needsRequeue = false;
	}
	
	
	
    /**
     * forced is true when scheduleBlock answers from the cache, and false when data arrives
     * through complete(Object).
     */
    public final void complete(Block data, boolean forced)
    {
        assert data != null || isOverflow();
        this.forced = forced;
        super.complete(data);
        super.copyTo(next);
    }



    @Override
    public String toString()
    {
        // Checked in order, so a failed request reads fail even when cancelled, and an open
        // request that is cancelled or done without success reads sent.
        String status = isSuccess() ? "success" : !isOpen() ? "fail" : !isQueueable() ? "sent" : needsRequeue ? "wants requeue" : "on queue";
        return (peer != null ? peer.getPiece() : null) + "-" + blockIndex + "-" + priority + ": " + status;
    }

    /**
     * Divides nanoseconds by 1000 up to three times and appends n, u, m or no prefix, then s; for
     * example 1500000 gives 1.5ms, and a negative age keeps a leading minus.
     */
    private static String formatAge(long nanotime) {
        boolean nega = nanotime < 0;
        if (nega)
            nanotime = -nanotime;
        double t = nanotime;
        int exp = 0;
        while (t > 1000 && exp < 3) {
            t /= 1000;
            exp++;
        }
        NumberFormat fmt = NumberFormat.getInstance(Locale.US);
        fmt.setMaximumFractionDigits(2);
        return (nega ? "-" : "") + fmt.format(t) + (exp < 3 ? "num".charAt(exp) : "") + "s";
    }
}
