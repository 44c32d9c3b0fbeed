/*
 * Checked future over a ListenableFuture whose mapException delegates to the supplied Transformer,
 * turning any Exception into the checked type X; the mapper must be non-null.
 */
package futures;

import support.Checks;
import support.Transformer;

final class MappedCheckedFuture<V, X extends Exception> 
extends AbstractCheckedFuture<V, X> 
{

	MappedCheckedFuture
	(
		ListenableFuture<V> future,
		Transformer<Exception, X> mapper	
	)
	{
		super(future);
	    
		this.mapper = Checks.checkNotNull(mapper);
	}
	
	@Override 
	protected final X mapException(Exception exception)
	{
	    return this.mapper.apply(exception);
	}
	
	final Transformer<Exception, X> mapper;

}
