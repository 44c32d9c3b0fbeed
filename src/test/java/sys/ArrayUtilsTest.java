package sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void removeEscapeBytesDropsOnlyTheFirstBinCode() {
        // CodeSets.codeSetE is codeSetD without the recycle bin's code 27 (0x1b).
        assertArrayEquals(new byte[]{18, 15, 16, 17, 25, 26},
                ArrayUtils.removeEscapeBytes(new byte[]{18, 15, 16, 17, 25, 26, 27}));
        assertArrayEquals(new byte[]{1, 27}, ArrayUtils.removeEscapeBytes(new byte[]{27, 1, 27}));
        byte[] none = {11, 12};
        assertSame(none, ArrayUtils.removeEscapeBytes(none));
    }

    @Test
    public void removeAndAddWorkOnTheFirstMatchOnly() {
        String[] items = {"a", "b", "a"};
        assertArrayEquals(new String[]{"b", "a"}, ArrayUtils.removeElement(items, "a", new String[2]));
        assertSame(items, ArrayUtils.removeElement(items, "x", new String[2]));
        assertSame(items, ArrayUtils.addIfAbsent(items, "b", new String[4]));
        assertArrayEquals(new String[]{"a", "b", "a", "c"}, ArrayUtils.addIfAbsent(items, "c", new String[4]));
    }

    @Test
    public void insertAtClampsThePosition() {
        String[] items = {"a", "b"};
        assertArrayEquals(new String[]{"x", "a", "b"}, ArrayUtils.insertAt(items, "x", -3, new String[3]));
        assertArrayEquals(new String[]{"a", "b", "x"}, ArrayUtils.insertAt(items, "x", 9, new String[3]));
    }
}
