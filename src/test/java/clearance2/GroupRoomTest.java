package clearance2;

import static org.junit.Assert.assertEquals;

import app.access.ElementKey;
import app.access.LoginName;

import java.nio.ByteBuffer;

import org.junit.Test;

public class GroupRoomTest {

	private static ByteBuffer bytes(GroupClearances set) {
		ByteBuffer buffer = ByteBuffer.allocate(256);
		set.toBytes(buffer);
		return (ByteBuffer) buffer.flip();
	}

	@Test
	public void copyAddsMembersToItsOwnExtraSet() throws Exception {
		ElementKey groupKey = new ElementKey(5, 5, (byte) 11);
		GroupRoom room = new GroupRoom(null, true, groupKey, new LoginName("group"), "secret", groupKey,
				new ElementKey(8, 8, (byte) 12), 0L, null, null, null);
		room.getExtraSet().put(new ElementKey(6, 6, (byte) 1), new ElementKey(6, 7, (byte) 2));
		ByteBuffer before = bytes(room.getExtraSet());
		((GroupRoom) room.copy()).getExtraSet().put(new ElementKey(9, 9, (byte) 1), new ElementKey(9, 10, (byte) 2));
		assertEquals(before, bytes(room.getExtraSet()));
		assertEquals(new ElementKey(6, 6, (byte) 1), room.getExtraSet().iterator().next());
	}
}
