package transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.access.ElementKey;
import app.access.LoginName;
import app.entity.Element;
import app.entity.SessionContext;
import app.entity2.EncryptedFolder;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import errors.ElementException;
import security.clearance.ClearanceList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queued transactions are stored as bytes; a decoded one applies what the built one was given. */
public class SerializedTransactionTest {

	private static final ElementKey KEY = new ElementKey(5, 5, (byte) 11);

	@BeforeClass
	public static void registerTypes() {
		app.domain.MessageFactory.register();
	}

	private static <T> T stub(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static LockSet locking(Element entry) {
		return stub(LockSet.class, (proxy, method, args) ->
				method.getName().equals("getEntries") ? new Element[] { entry } : null);
	}

	private static GroupRoom room(SessionContext session) throws Exception {
		return new GroupRoom(null, true, KEY, new LoginName("group"), "secret", KEY,
				new ElementKey(8, 8, (byte) 12), 0L, null, null, session);
	}

	private static BaseMessage decoded(BaseMessage message) {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		message.toBytes(buffer);
		buffer.flip();
		return BaseMessage.deserialize(buffer);
	}

	@Test
	public void decodedRenameSetsTheGivenName() throws Exception {
		GroupRoom room = room(stub(SessionContext.class, (proxy, method, args) -> null));
		((RenameTransaction) decoded(new RenameTransaction(room, "index-1"))).applyTransition(locking(room));
		assertEquals("index-1", room.getIndexId());
	}

	@Test
	public void decodedLockRemovalDropsTheFolderEntry() throws Exception {
		MetaProvider unreachable = stub(MetaProvider.class, (proxy, method, args) -> {
			throw new ElementException("unreachable");
		});
		GroupRoom[] room = new GroupRoom[1];
		SessionContext session = stub(SessionContext.class, (proxy, method, args) ->
				method.getReturnType() == GroupRoom.class ? room[0]
						: method.getReturnType() == MetaProvider.class ? unreachable : null);
		room[0] = room(session);
		EncryptedFolder folder = new EncryptedFolder(KEY, new ElementKey(9, 9, (byte) 15), 0L, session);
		SymmetricKey password = SymmetricKey.createDefault();
		ClearanceList clearances = new ClearanceList(room[0]);
		clearances.put(folder.getKeyCache().getElement(), password);

		((RemoveLockTransaction) decoded(new RemoveLockTransaction(folder, password)))
				.applyTransition(locking(clearances));
		assertNull(clearances.get(folder.getKeyCache().getElement()));
	}
}
