/*
 * Zero-fills byte and char arrays by copying from a small shared zero block and then doubling the
 * filled region inside the target array, and compares a char region against the start of another
 * array. The zero blocks are created on first use and never written, so they stay zero.
 */
package app.util;

import java.util.Random;

public class BufferUtils
{
  private static byte[] zeroBytes;
  private static char[] zeroChars;

  /**
   * Writes paramInt2 zero bytes starting at paramInt1. Under 64 bytes a single copy does it; for
   * 200 bytes, 64 zeros are copied, then 64 more from the filled part, then the last 72, with i at
   * 64, 128 and 200.
   */
  public static final void fillBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if (zeroBytes == null) {
      zeroBytes = new byte[64];
    }

    if (paramInt2 < zeroBytes.length) {
      System.arraycopy(zeroBytes, 0, paramArrayOfByte, paramInt1, paramInt2);
    } else {
      System.arraycopy(zeroBytes, 0, paramArrayOfByte, paramInt1, zeroBytes.length);
      int i = zeroBytes.length;
      // Doubles the zeroed region each pass, copying at most 16384 bytes at a time
      do {
        int j = paramInt2 - i;
        if (i <= j) {
          j = i;
        }
        if (j > 16384) {
          j = 16384;
        }
        System.arraycopy(paramArrayOfByte, paramInt1 + i - j, paramArrayOfByte, paramInt1 + i, j);
        i += j;
      }
      while (i < paramInt2);
    }
  }

  public static final void fillChars(char[] paramArrayOfChar, int paramInt)
  {
    if (zeroChars == null) {
      zeroChars = new char[64];
    }
    if (paramInt < zeroChars.length) {
      System.arraycopy(zeroChars, 0, paramArrayOfChar, 0, paramInt);
    } else {
      System.arraycopy(zeroChars, 0, paramArrayOfChar, 0, zeroChars.length);
      int i = zeroChars.length;
      // Same doubling as fillBytes, but always starting at index 0 and writing paramInt chars.
      do {
        int j = paramInt - i;
        if (i <= j) {
          j = i;
        }
        if (j > 16384) {
          j = 16384;
        }
        System.arraycopy(paramArrayOfChar, i - j, paramArrayOfChar, i, j);
        i += j;
      }
      while (i < paramInt);
    }
  }

  /**
   * True when the first paramInt2 chars of the second array equal the first array from offset
   * paramInt, checked from the end back; a length of 0 gives true, and the same array at offset 0
   * returns true without looping.
   */
  public static boolean regionEquals(char[] paramArrayOfChar1, int paramInt, char[] paramArrayOfChar2, int paramInt2)
  {
    if (paramArrayOfChar1 == paramArrayOfChar2) {
      if (paramInt == 0) return true;

    }

    for (int i = paramInt2 - 1; i >= 0; i--) {
      if (paramArrayOfChar1[(paramInt + i)] != paramArrayOfChar2[i])
        return false;
    }
    return true;
  }

  public static final Random random = new Random();
}
