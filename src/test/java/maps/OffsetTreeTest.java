package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OffsetTreeTest {

	@Test
	public void retainIfKeepsOnlyAcceptedEntriesAndAbsentKeysReadAsZero() {
		OffsetTree tree = new OffsetTree();
		tree.put(1L, 100L);
		tree.put(2L, 5L);
		tree.put(3L, 300L);

		tree.retainIf((pointer, timestamp) -> timestamp >= 100L);

		assertEquals(2, tree.size());
		assertTrue(tree.containsKey(1L));
		assertFalse(tree.containsKey(2L));
		assertEquals(300L, tree.get(3L));
		assertEquals(0L, tree.get(2L));
		assertEquals(0L, tree.remove(2L));
	}
}
