/*
 * FutureFunction implementation with an empty body; Futures keeps one instance in a static field.
 */
package futures;

final class NullFutureFunction implements FutureFunction<ListenableFuture<Object>, Object>
{
	
}
