package futures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FuturesTest {

	@Test
	public void allAsListKeepsOrderAndLeavesNullForFailedInputs() throws Exception {
		SettableFuture<String> first = SettableFuture.create();
		SettableFuture<String> second = SettableFuture.create();
		ListenableFuture<List<String>> all = Futures.allAsList(Arrays.asList(first, second));

		second.set("b");
		assertTrue(!all.isDone());
		first.setException(new IOException("gone"));

		assertTrue(all.isDone());
		List<String> values = all.get();
		assertNull(values.get(0));
		assertEquals("b", values.get(1));
	}

	@Test
	public void callbackGetsValueOrTheCauseOfTheFailure() {
		final AtomicReference<Object> seen = new AtomicReference<Object>();
		Callback<String> callback = new Callback<String>() {
			@Override
			public void onSuccess(String result) {
				seen.set(result);
			}

			@Override
			public void onFailure(Throwable t) {
				seen.set(t);
			}
		};
		SettableFuture<String> ok = SettableFuture.create();
		Futures.addCallback(ok, callback);
		ok.set("done");
		assertEquals("done", seen.get());

		IOException cause = new IOException("failed");
		Futures.addCallback(Futures.<String>immediateFailedFuture(cause), callback);
		assertSame(cause, seen.get());
	}

	@Test
	public void checkedGetThrowsTheGivenException() {
		IOException failure = new IOException("no");
		ExceptionalFuture<String, IOException> future = Futures.immediateFailedCheckedFuture(failure);
		try {
			future.checkedGet();
			fail();
		} catch (IOException e) {
			assertSame(failure, e);
		}
	}
}
