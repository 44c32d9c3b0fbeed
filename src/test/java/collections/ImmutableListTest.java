package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ImmutableListTest {

	@Test
	public void viewsOfViewsIndexTheBackingList() {
		List<String> view = ImmutableList.copyOf(Arrays.asList("a", "b", "c", "d", "e")).subList(1, 4);
		assertEquals(Arrays.asList("b", "c", "d"), view);
		assertEquals(Arrays.asList("c", "d"), view.subList(1, 3));
		assertEquals("d", view.subList(1, 3).get(1));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void aViewRejectsIndexesPastItsEnd() {
		ImmutableList.copyOf(Arrays.asList("a", "b", "c")).subList(0, 2).get(2);
	}

	@Test
	public void elementsEqualNeedsTheSameLength() {
		assertTrue(Iterators.elementsEqual(Arrays.asList(1, null).iterator(), Arrays.asList(1, null).iterator()));
		assertFalse(Iterators.elementsEqual(Arrays.asList(1, 2).iterator(), Arrays.asList(1).iterator()));
	}
}
