/*
 * Runs after the rate-limit delay and only queues the Downloader's ClearFlagTask, so the flag is
 * cleared on the worker thread.
 */
package app.piece2;

final class RetryTask implements Runnable
{
	final Downloader downloader;
	
	
	
	RetryTask(final Downloader downloader)
	{
		this.downloader = downloader;
	}
	
	
	
	@Override
	public final void run()
	{
		downloader.submit(downloader.clearFlagTask);
	}
}
