/*
 * Clears the Downloader's queued flag on its worker thread, so process may schedule another
 * delayed retry.
 */
package app.piece2;

final class ClearFlagTask implements Runnable
{
	final Downloader downloader;
	
	
	
	ClearFlagTask(final Downloader downloader)
	{
		this.downloader = downloader;
	}
		
		
		
	@Override
	public final void run()
	{
		downloader.queued = false;
	}



}
