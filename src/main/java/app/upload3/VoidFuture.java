package app.upload3;

import app.events2.DoneListener;
import net.talletra.ResultFuture;

/**
 * A future without a value that completes when {@link #onDone()} is called.
 */
final class VoidFuture extends ResultFuture<Void> implements DoneListener
{
	/**
	 * Completes only through onDone(), with a null value; callers block on await().
	 */
	VoidFuture()
	{
	}

	@Override
	public final void onDone()
	{
		super.setValue(null);
	}
}
