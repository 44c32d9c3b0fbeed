/*
 * Waits for each future in list order and releases the native resources of each disposable that
 * arrives; futures that fail or take longer than 60000 ms are skipped.
 */
package com.lanladex.roof.capabilities;

import futures.ExceptionalFuture;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class DisposeTask implements Callable<Void> {
	final Capabilities capabilities;
	private final List futures;

	DisposeTask(final Capabilities capabilities, final List futures) {
		this.capabilities = capabilities;
		this.futures = futures;
	}

	@Override
	public final Void call() throws InterruptedException {
		// InterruptedException is not caught, so an interrupt ends the loop and leaves later
		// futures undisposed.
		return disposeAll();
	}

	@SuppressWarnings("unchecked")
	private Void disposeAll() throws InterruptedException {
		// Each wait may last up to 60000 ms, so three slow futures can hold the task for up to
		// three minutes.
		for (final ExceptionalFuture future : (List<ExceptionalFuture>) this.futures) {
			try {
				final IDisposable disposable = (IDisposable) future.get(60000L, TimeUnit.MILLISECONDS);
				disposable.disposeNative();
			} catch (final ExecutionException e) {
				// the instance was never created, nothing to dispose
			} catch (final TimeoutException e) {
				// skip instances that are not available in time
			}
		}
		return null;
	}
}
