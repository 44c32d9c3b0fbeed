package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JoinerTest {

	private static String join(Joiner joiner, Object... parts) {
		return joiner.appendTo(new StringBuilder("["), Arrays.asList(parts).iterator()).append(']').toString();
	}

	@Test
	public void separatorGoesOnlyBetweenParts() {
		Joiner joiner = Joiner.on(", ");
		assertEquals("[a, 1, b]", join(joiner, "a", 1, new StringBuilder("b")));
		assertEquals("[]", joiner.appendTo(new StringBuilder("["), Collections.emptyIterator()).append(']').toString());
	}

	@Test
	public void nullPartsNeedANullText() {
		try {
			join(Joiner.on(","), "a", null);
			fail("a null part without useForNull");
		} catch (NullPointerException expected) {
		}
		Joiner nulls = Joiner.on(",").useForNull("null");
		assertEquals("[a,null,b]", join(nulls, "a", null, "b"));
		try {
			nulls.useForNull("-");
			fail("a joiner takes one null text");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
