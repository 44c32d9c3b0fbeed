/*
 * A Transformer that ignores its input and always returns the exception captured at construction;
 * immediateFailedCheckedFuture uses it as the failure mapper.
 */
package futures;

import support.Transformer;

final class FailureFunction implements Transformer
{
	final Exception exception;

	FailureFunction(
		Exception exception
	)
	{
		this.exception = exception;
	}

	@Override
	public final Object apply(
		Object from
	)
	{
		return this.exception;
	}

}
