/*
 * Transformer that must never be applied; any call throws AssertionError.
 */
package futures;

import support.Transformer;

final class ImpossibleFunction implements Transformer
{

	@Override
	public final Object apply(
		Object from
	) 
	{
		throw new AssertionError("impossible");
	}

}
