package net.talletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;

import org.junit.Test;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

public class ResultFutureTest {

	@Test
	public void aConnectionErrorWinsOverAProtocolErrorAndNothingDoneTimesOut() throws Exception {
		ResultFuture<String> pending = new ResultFuture<String>();
		try {
			pending.awaitWithTimeout(20);
			fail("nothing has answered");
		} catch (TimeoutException expected) {
		}

		ResultFuture<String> both = new ResultFuture<String>();
		both.onProtocolError(new RemoteException("refused"));
		both.onConnectionError(new ChainedIOException("gone", null));
		assertFalse(both.isSuccess());
		try {
			both.awaitResult();
			fail("the request failed");
		} catch (ChainedIOException expected) {
			assertEquals("gone", expected.getMessage());
		}

		// While notification is off the answer is kept but waiters stay blocked.
		ResultFuture<String> quiet = new ResultFuture<String>();
		quiet.setNotifyDisabled(true);
		quiet.setValue("kept");
		assertFalse(quiet.isDone());
		quiet.setNotifyDisabled(false);
		quiet.setValue("kept");
		assertTrue(quiet.isSuccess());
		assertEquals("kept", quiet.awaitWithTimeout(20));
	}
}
