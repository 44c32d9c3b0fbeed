package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LongIntMapTest {

	@Test
	public void putReturnsPreviousValueAndForEachStopsWhenVisitorDeclines() {
		LongIntMap map = new LongIntMap(0);
		assertEquals(0, map.get(7L));
		assertEquals(0, map.put(7L, 3));
		assertEquals(3, map.put(7L, 9));
		assertEquals(9, map.get(7L));
		map.put(8L, 4);

		int[] visits = {0};
		boolean all = map.forEach((key, value) -> {
			visits[0]++;
			return false;
		});

		assertFalse(all);
		assertEquals(1, visits[0]);
	}
}
