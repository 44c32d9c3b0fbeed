package app.group;

import static org.junit.Assert.assertEquals;

import app.access.ElementKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class GroupStateTest {

	@Test
	public void openMembershipListsItsMembers() {
		ElementKey member = new ElementKey(3, 3, (byte) 1);
		ByteBuffer in = ByteBuffer.allocate(64);
		// No base fields, then the state's member list alone: one id, no closed key records.
		in.put((byte) 0).put((byte) 0).put((byte) 1);
		in.putShort((short) 11).putInt(752055151).putShort((short) 1);
		member.write(in);
		in.flip();
		GroupState state = new GroupState();
		state.readFields(in);
		assertEquals(Arrays.asList(member), new ArrayList<ElementKey>(state.getAllMembers()));
	}
}
