package game.action;

import static org.junit.Assert.assertArrayEquals;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.access.LoginName;
import app.domain.MessageFactory;
import app.entity.Element;
import app.entity.SessionContext;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ItemAppendTransactionTest {

	private static <T> T empty(Class<T> type, Object entry) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getEntries") ? new Element[] { (Element) entry } : null));
	}

	@Test
	public void queuedAppendAddsItsItem() throws Exception {
		ElementKey key = new ElementKey(5, 5, (byte) 11);
		GroupRoom group = new GroupRoom(null, true, key, new LoginName("group"), "secret", key,
				new ElementKey(8, 8, (byte) 12), 0L, null, null, empty(SessionContext.class, null));
		KeyedEntry item = new KeyedEntry(new ElementKey(6, 6, (byte) 12), SymmetricKey.createDefault());
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		new ItemAppendTransaction(group, item).toBytes(buffer);
		buffer.flip();
		MessageFactory.register();

		((ItemAppendTransaction) BaseMessage.deserialize(buffer)).applyTransition(empty(LockSet.class, group));
		assertArrayEquals(new KeyedEntry[] { item }, group.getPendingList().entries);
	}
}
