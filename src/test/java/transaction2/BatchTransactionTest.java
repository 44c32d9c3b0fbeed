package transaction2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.access.ElementKey;
import app.access.LoginName;
import app.change.NodeLink;
import app.change.PairStatus;
import app.entity.Element;
import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BatchTransactionTest {

	private static final ElementKey GROUP_KEY = new ElementKey(5, 5, (byte) 11);

	private static byte[] bytes(ItemBatch batch) {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		batch.toBytes(buffer);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	private static GroupRoom group() throws Exception {
		return new GroupRoom(null, true, GROUP_KEY, new LoginName("group"), "secret", GROUP_KEY,
				new ElementKey(8, 8, (byte) 12), 0L, null, null, null);
	}

	private static LockSet locking(final GroupRoom group) {
		return (LockSet) Proxy.newProxyInstance(LockSet.class.getClassLoader(),
				new Class<?>[] { LockSet.class }, (proxy, method, args) ->
						method.getName().equals("getEntries") ? new Element[] { group } : null);
	}

	@Test
	public void lookupDeclinesEveryKey() throws Exception {
		ElementKey first = new ElementKey(6, 6, (byte) 12);
		ElementKey second = new ElementKey(7, 7, (byte) 12);
		BatchLookupTransaction lookup = new BatchLookupTransaction();
		lookup.key = GROUP_KEY;
		lookup.keys = new ElementKey[] { first, second };
		lookup.applyTransition(locking(group()));

		ItemBatch expected = new ItemBatch(new ArrayList<NodeLink>(Arrays.asList(
				new NodeLink(GROUP_KEY, null, first, null, PairStatus.DECLINES),
				new NodeLink(GROUP_KEY, null, second, null, PairStatus.DECLINES))));
		assertArrayEquals(bytes(expected), bytes(lookup.getLockHook()));
	}

	@Test
	public void updateResolvesThroughItsStagedStep() throws Exception {
		GroupRoom group = group();
		BatchUpdateTransaction update = new BatchUpdateTransaction();
		update.key = GROUP_KEY;
		update.keys = new ArrayList<ElementKey>();
		update.reverse = true;
		ArrayList<TargetFinder> stages = new ArrayList<TargetFinder>();
		update.addStages(stages);

		TargetFinder step = stages.get(stages.size() - 1);
		assertEquals(0, step.findTargets(group, true).size());
		assertNull(update.getDependencyKeys());
		update.applyTransition(locking(group));
	}
}
