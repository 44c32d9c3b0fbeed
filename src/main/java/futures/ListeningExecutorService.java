/*
 * ExecutorService whose submit methods return ListenableFuture, so callers can attach listeners to
 * submitted tasks.
 */
package futures;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public interface ListeningExecutorService 
extends ExecutorService 
{

	ListenableFuture<?> submit(Runnable task);

	<T> ListenableFuture<T> submit(Callable<T> task);

}
