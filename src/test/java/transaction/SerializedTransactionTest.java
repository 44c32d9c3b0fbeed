package transaction;

import static org.junit.Assert.assertEquals;

import app.access.ElementKey;
import app.access.LoginName;
import app.entity.Element;
import app.entity.SessionContext;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queued transactions are stored as bytes; a decoded one applies what the built one was given. */
public class SerializedTransactionTest {

	@BeforeClass
	public static void registerTypes() {
		app.domain.MessageFactory.register();
	}

	private static <T> T stub(Class<T> type, Element... entries) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getEntries") ? entries : null));
	}

	private static BaseMessage decoded(BaseMessage message) {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		message.toBytes(buffer);
		buffer.flip();
		return BaseMessage.deserialize(buffer);
	}

	@Test
	public void decodedRenameSetsTheGivenName() throws Exception {
		ElementKey key = new ElementKey(5, 5, (byte) 11);
		GroupRoom room = new GroupRoom(null, true, key, new LoginName("group"), "secret", key,
				new ElementKey(8, 8, (byte) 12), 0L, null, null, stub(SessionContext.class));
		((RenameTransaction) decoded(new RenameTransaction(room, "index-1")))
				.applyTransition(stub(LockSet.class, room));
		assertEquals("index-1", room.getIndexId());
	}
}
