/*
 * Nulls a CollectedFuture's values and futures fields when run; CollectedFuture registers it as a
 * completion listener.
 */
package futures;

final class ClearValuesRunnable implements Runnable
{
	
	final CollectedFuture owner;
	
	ClearValuesRunnable
	(
		CollectedFuture owner	
	)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.values = null;
		this.owner.futures = null;
	}
}
