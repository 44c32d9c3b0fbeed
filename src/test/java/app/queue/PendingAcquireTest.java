package app.queue;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity.SessionContext;
import app.fault.FacadeBaseException;
import app.locks.LockEntry;
import app.transaction.LockSet;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Test;

public class PendingAcquireTest {

	@Test
	public void storedTransactionWithoutOwnerIsDoneAndReportsItsFailure() throws Exception {
		ByteBuffer stored = ByteBuffer.allocate(256);
		stored.put((byte) 5);
		stored.putShort((short) 1);
		ElementKey.ROOT_KEY.write(stored);
		Serializer.writeCount(0, stored);
		Serializer.writeCount(0, stored);
		Serializer.writeCount(1, stored);
		new LockEntry(new ElementKey(2, 2, (byte) 11), 0, 0, 0).write(stored);
		stored.putInt(0);
		stored.putInt(0);
		stored.flip();

		Transaction transaction = new Transaction() {
			@Override
			protected void applyTransition(LockSet lockSet) {
			}

			@Override
			public short getTypeId() {
				return 1;
			}
		};
		transaction.store = app.transaction.Transaction.readFrom(stored);
		SessionContext context = (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
				new Class<?>[] { SessionContext.class }, (proxy, method, args) -> null);
		PendingAcquire pending = new PendingAcquire(context, transaction);

		assertTrue(pending.tryAcquire(null));
		assertTrue(pending.isDone());
		try {
			pending.complete();
			fail();
		} catch (FacadeBaseException expected) {
		}
	}
}
