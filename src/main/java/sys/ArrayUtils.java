/*
 * Static helpers that build arrays with an element removed, inserted or appended, compare and hash
 * arrays, shuffle, sort parallel arrays and join elements into text. The generic helpers that grow
 * or shrink an array cannot create a T[] themselves, so they write into a caller-supplied
 * tempOutput of the exact result length and return it. The int, long and String variants allocate
 * their own result. The only shared state is the Random used by shuffle.
 */
package sys;

import java.util.Arrays;
import java.util.Random;

/**
 * A collection of useful array manipulation routines.
 */
public class ArrayUtils
{
    /**
     * Shared by every shuffle call, across threads.
     */
    private static final Random random = new Random();

    /**
     * Copies the elements before keepToIt and after it into tempOutput, which must be exactly one
     * shorter than items; items {a,b,c,d} with keepToIt 1 gives {a,c,d}. Only assertions check the
     * lengths.
     */
    public static <T> T[] removeAt(T[] items, int keepToIt, T[] tempOutput)
    {
        assert keepToIt < items.length;
        assert items.length == tempOutput.length + 1;
        System.arraycopy(items, 0, tempOutput, 0, keepToIt);
        System.arraycopy(items, keepToIt + 1, tempOutput, keepToIt, tempOutput.length - keepToIt);
        return tempOutput;
    }

    /**
     * Drops only the first 0x1b byte by copying around it into a new array one shorter; when there
     * is no such byte the same array instance is returned.
     */
    public static byte[] removeEscapeBytes(byte[] event)
    {
        for (int i = 0; i < event.length; i++)
        {
            if (event[i] == 0x1b)
            {
                assert i < event.length;
                byte[] actual = new byte[event.length - 1];
                System.arraycopy(event, 0, actual, 0, i);
                System.arraycopy(event, i + 1, actual, i, actual.length - i);
                event = actual;
                break;
            }
        }
        return event;
    }

    /**
     * Uses the same copy-around scheme as removeAt but allocates the result; toRemove must be in
     * 0..length-1, so {5,6,7} with index 2 gives {5,6}.
     */
    public static int[] removeIntAt(int[] items, int toRemove)
    {
        int[] removed = new int[items.length - 1];
        System.arraycopy(items, 0, removed, 0, toRemove);
        System.arraycopy(items, toRemove + 1, removed, toRemove, removed.length - toRemove);
        return removed;
    }

    public static long[] removeLongAt(long[] items, int toRemove)
    {
        long[] removed = new long[items.length - 1];
        System.arraycopy(items, 0, removed, 0, toRemove);
        System.arraycopy(items, toRemove + 1, removed, toRemove, removed.length - toRemove);
        return removed;
    }

    public static String[] removeStringAt(String[] items, int toRemove)
    {
        String[] removed = new String[items.length - 1];
        System.arraycopy(items, 0, removed, 0, toRemove);
        System.arraycopy(items, toRemove + 1, removed, toRemove, removed.length - toRemove);
        return removed;
    }

    /**
     * Copies index by index up to the shorter length; extra slots in into keep their old values.
     */
    public static <T> T[] copyInto(T[] from, T[] into)
    {
        for (int i = 0; i < from.length && i < into.length; i++)
            into[i] = from[i];
        return into;
    }

    /**
     * Finds the first entry equal to toRemove and copies around it into tempOutput; if none
     * matches, items itself is returned and tempOutput is left untouched. Each entry's equals is
     * called, so a null entry before the match throws NullPointerException.
     */
    public static <T> T[] removeElement(T[] items, T toRemove, T[] tempOutput)
    {
        assert tempOutput.length + 1 == items.length;
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].equals(toRemove))
            {
                System.arraycopy(items, 0, tempOutput, 0, i);
                System.arraycopy(items, i + 1, tempOutput, i, items.length - i - 1);
                return tempOutput;
            }
        }
        return items;
    }

    /**
     * Returns null instead of an empty array when the single element matches; otherwise the result
     * is removeElement's.
     */
    public static <T> T[] removeElementOrNull(T[] items, T toRemove, T[] tempOutput)
    {
        if (items.length == 1 && items[0].equals(toRemove))
            return null;
        return removeElement(items, toRemove, tempOutput);
    }

    /**
     * tempOutput must be at least items.length + 1 long; the new element goes at index
     * items.length.
     */
    public static <T> T[] appendElement(T[] items, T toAppend, T[] tempOutput)
    {
        System.arraycopy(items, 0, tempOutput, 0, items.length);
        tempOutput[items.length] = toAppend;
        return tempOutput;
    }

    public static <T> T[] insertAt(T[] items, T toInsert, int position,
            T[] tempOutput)
    {
        // Clamps the position into 0..items.length, so 7 on a three-element array appends at index
        // 3 and -2 inserts at the front.
        position = Math.max(0, Math.min(position, items.length));
        System.arraycopy(items, 0, tempOutput, 0, position);
        tempOutput[position] = toInsert;
        System.arraycopy(items, position, tempOutput, position + 1, items.length - position);
        return tempOutput;
    }

    /**
     * Null entries are skipped during the equality check; if toAdd is already present items is
     * returned as is, otherwise appendElement fills tempOutput.
     */
    public static <T> T[] addIfAbsent(T[] items, T toAdd, T[] tempOutput)
    {
        assert toAdd != null;
        for (final T existing : items)
        {
            if (existing != null && existing.equals(toAdd))
                return items;
        }
        return appendElement(items, toAdd, tempOutput);
    }

    /**
     * A null array yields false; a null entry throws NullPointerException because equals is called
     * on the entry.
     */
    public static <T> boolean containsElement(T[] items, T element)
    {
        if (items != null)
        {
            for (final T test : items)
                if (test.equals(element))
                    return true;
        }
        return false;
    }

    public static <T> T[] concat(T[] first, T[] last,
            T[] tempOutput)
    {
        // first goes to the front and last straight after it, so tempOutput must be exactly the
        // combined length.
        assert first.length + last.length == tempOutput.length;
        System.arraycopy(first, 0, tempOutput, 0, first.length);
        System.arraycopy(last, 0, tempOutput, first.length, last.length);
        return tempOutput;
    }

    /**
     * A null population gives a one-element array; otherwise the old values are copied and
     * toAppend is stored last, so {1,2} with 9 becomes {1,2,9}. The trailing arraycopy has length
     * zero, since prevLength equals population.length.
     */
    public static long[] appendLong(long[] population, long toAppend)
    {
        int prevLength = (population == null) ? 0 : population.length;
        long[] withNew = (population == null) ? new long[]
        { toAppend } : new long[population.length + 1];
        if (population != null)
        {
            System.arraycopy(population, 0, withNew, 0, prevLength);
            withNew[prevLength] = toAppend;
            System.arraycopy(population, prevLength, withNew, prevLength + 1,
                    population.length - prevLength);
        }
        return withNew;
    }

    /**
     * Identity is checked first, so a null toFind finds a null entry; a null entry compared with a
     * non-null toFind throws NullPointerException. Returns -1 when absent.
     */
    public static int indexOfElement(Object[] list, Object toFind)
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] == toFind || list[i].equals(toFind))
                return i;
        }
        return -1;
    }

    /**
     * Sorts the given parallel arrays together, ordered by the natural order of the values in the
     * first array.
     *
     * @param rows the arrays to sort, all of the same length
     */
    public static <T> void sortRows(Object[]... rows)
    {
        // Each rows[y] acts as a column: the loop builds one tuple per index holding that index's
        // value from every array, sorts the tuples by the value from rows[0], and writes them
        // back. For rows {3,1,2} and {c,a,b} the tuples [3,c],[1,a],[2,b] sort into {1,2,3} and
        // {a,b,c}. Values in rows[0] must be mutually Comparable; Arrays.sort on objects is
        // stable, so equal keys keep their order.
        final FirstColumnComparator comparator = new FirstColumnComparator(new NaturalOrderComparator());
        final Object[][] columns = new Object[rows[0].length][];
        for (int column = 0; column < columns.length; column++)
        {
            columns[column] = new Object[rows.length];
            for (int y = 0; y < rows.length; y++)
                columns[column][y] = rows[y][column];
        }
        Arrays.sort(columns, comparator);
        for (int column = 0; column < columns.length; column++)
        {
            for (int y = 0; y < rows.length; y++)
            {
                final Object cell = columns[column][y];
                rows[y][column] = cell;
            }
        }
    }

    /**
     * Both arrays must be non-null; the length check comes first, so arrays of different sizes
     * never reach the loop.
     */
    public static boolean equalBytes(final byte[] a, final byte[] b)
    {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    public static boolean equalShorts(final short[] a, final short[] b)
    {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    /**
     * Two nulls count as equal and one null as unequal; elements are compared with equals, so a
     * null element in a throws NullPointerException.
     */
    public static boolean equalArrays(final Object[] a, final Object[] b)
    {
        if (a == null || b == null)
            return (a == null) == (b == null);
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (!a[i].equals(b[i]))
                return false;
        return true;
    }

    /**
     * No guarantee for collisions, but this is fast.
     *
     * @param data whatever
     * @return a hash code made from up to about 20 sampled bytes
     */
    public static int hashBytes(byte[] data)
    {
        final int length = data.length;
        // step spreads the samples: a 100-byte array has step 5 and reads indices 0, 5, up to 95,
        // twenty bytes, while any array under 40 bytes has step 1 and reads every byte. An empty
        // array returns 0.
        final int step = Math.max(1, length / 20);
        int cacheHash = 0;
        for (int x = 0; x < length; x += step)
            cacheHash = cacheHash * 1372819921 + data[x] ^ 0xe76dd87f;
        return cacheHash;
    }

    public static int[] copyIntsInto(int[] data, int[] output)
    {
        // Copies the shorter of the two lengths and leaves the rest of output unchanged.
        System.arraycopy(data, 0, output, 0, Math.min(data.length, output.length));
        return output;
    }

    /**
     * atPos must lie in 0..buffer.length; {1,3} with 2 at position 1 gives {1,2,3}.
     */
    public static int[] insertInt(int[] buffer, int toInsert, int atPos)
    {
        final int[] result = new int[buffer.length + 1];
        System.arraycopy(buffer, 0, result, 0, atPos);
        result[atPos] = toInsert;
        System.arraycopy(buffer, atPos, result, atPos + 1, buffer.length - atPos);
        return result;
    }

    public static <T> T[] shuffle(T[] array)
    {
        // Arrays of zero or one element come back as the same instance; longer ones are shuffled
        // in a clone, leaving the argument unchanged.
        if (array.length <= 1)
            return array;
        else
        {
            final T[] clone = array.clone();
            for (int i = 0; i < clone.length; ++i)
            {
                // Fisher-Yates step: position i swaps with an index drawn from i inclusive to the
                // end.
                final int swap = i + random.nextInt(clone.length - i);
                final T memory = clone[i];
                clone[i] = clone[swap];
                clone[swap] = memory;
            }
            return clone;
        }
    }

    /**
     * Adds the element if absent. Once the list holds 10 or more elements, the oldest one is
     * dropped in place to make room for the new one.
     *
     * @param existing the current list
     * @param element the new element
     * @param buffer the temporary buffer of length existing.length + 1
     * @return this expanded and capped list
     */
    public static <T> T[] addBounded(T[] existing, T element, T[] buffer)
    {
        // Below ten elements this grows by one through addIfAbsent and needs buffer. From ten on,
        // a new element shifts the array left in place, dropping index 0 and storing the element
        // last, so existing itself is changed and buffer is not used.
        if (existing.length < 10)
            existing = addIfAbsent(existing, element, buffer);
        else if (!containsElement(existing, element))
        {
            System.arraycopy(existing, 1, existing, 0, existing.length - 1);
            existing[existing.length - 1] = element;
        }
        return existing;
    }

    public static boolean containsByte(byte[] indices, byte consensusCpu)
    {
        // Scans the whole array even after a match; an empty array gives false.
        boolean result = false;
        for (byte i : indices)
        {
            if (i == consensusCpu)
                result = true;
        }
        return result;
    }

    public static boolean isSorted(byte[] warnThresholds)
    {
        // Checks for non-decreasing order starting from Byte.MIN_VALUE, so equal neighbours pass
        // and an empty array counts as sorted.
        boolean isSorted = false;
        byte last = Byte.MIN_VALUE;
        for (byte check : warnThresholds)
        {
            if (check < last)
                return isSorted;
            last = check;
        }
        isSorted = true;
        return isSorted;
    }

    public static <T> String joinLimited(T[] participants, int limit)
    {
        // Each element uses up one unit of limit; when an element remains after the limit is
        // spent, "..." is appended with no separator and the loop stops. With limit 2, {a,b,c}
        // gives "a, b..." and {a,b} gives "a, b". Null or empty input gives an empty string.
        if (participants == null || participants.length == 0)
            return "";
        final StringBuilder b = new StringBuilder();
        int count = 0;
        for (T p : participants)
        {
            if (limit-- <= 0)
            {
                b.append("...");
                break;
            }
            if (count++ > 0)
                b.append(", ");
            b.append(p);
        }
        return b.toString();
    }

    public static <T> String join(T[] participants)
    {
        // Caps the text at 42 elements.
        return joinLimited(participants, 42);
    }

    public static int compareBytes(byte[] a, byte[] b)
    {
        // Compares signed bytes and returns the difference at the first mismatch, so (byte)0x80,
        // which is -128, orders before 0x01; equal lengths are only asserted.
        assert a.length == b.length;
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] != b[i])
                return a[i] - b[i];
        }
        return 0;
    }

    public static <T> T[] append(T[] items, T toAppend, T[] tempOutput)
    {
        return appendElement(items, toAppend, tempOutput);
    }

    public static <T> T[] remove(T[] items, T toRemove, T[] tempOutput)
    {
        return removeElement(items, toRemove, tempOutput);
    }
}
