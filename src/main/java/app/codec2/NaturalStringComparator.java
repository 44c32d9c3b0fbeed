package app.codec2;

import java.text.Collator;
import java.util.Comparator;

/**
 * Raw type: non-String arguments throw ClassCastException, and null ones throw
 * NullPointerException.
 */
final class NaturalStringComparator implements Comparator {

  private final Collator collator;

  NaturalStringComparator(Collator collator) {
    this.collator = collator;
  }

  @Override
  public final int compare(Object lhs, Object rhs) {
    return comparePreservingSpacing((String) lhs, (String) rhs, collator);
  }

  /**
   * Compares two strings, treating runs of digits as numbers and comparing
   * other runs with the collator, or char by char when there is none.
   *
   * @param leftString the first string
   * @param rightString the second string
   * @param collator Collator for the non-digit runs, may be null
   *
   * @return a negative integer, zero, or a positive integer as the first
   *         argument is less than, equal to, or greater than the second.
   */
  private static int comparePreservingSpacing(
      final String leftString, final String rightString, Collator collator) {

    final int leftLength = leftString.length();
    final int rightLength = rightString.length();
    int leftIndex = 0;
    int rightIndex = 0;

    while (leftIndex != leftLength || rightIndex != rightLength) {
      // if we are at the end of string and all preceding characters
      // were equal up till this point, the shorter string comes
      // first
      if (leftIndex == leftLength) {
        return -1;
      }
      if (rightIndex == rightLength) {
        return 1;
      }

      char leftChar = leftString.charAt(leftIndex);
      char rightChar = rightString.charAt(rightIndex);

      boolean leftDigit = Character.isDigit(leftChar);
      boolean rightDigit = Character.isDigit(rightChar);

      if (!leftDigit || !rightDigit) {
        // at least one of the two characters is a non-digit

        if (collator != null) {
          // compare the runs up to the next digit with the collator
          int leftIndex_old = leftIndex;
          int rightIndex_old = rightIndex;

          // The do-while always consumes the current char, so a digit facing a non-digit joins the
          // text run. For "a1" vs "12", "a" is collated against "1".
          do {
            leftIndex += 1;
          }
          while (leftIndex < leftLength
              && !Character.isDigit(leftString.charAt(leftIndex)));
          do {
            rightIndex += 1;
          }
          while (rightIndex < rightLength
              && !Character.isDigit(rightString.charAt(rightIndex)));

          int result = collator.compare(
              leftString.substring(leftIndex_old, leftIndex),
              rightString.substring(rightIndex_old, rightIndex));

          if (result != 0) {
            return result;
          }
        } else {
          // without a collator compare the characters directly
          int diff = leftChar - rightChar;
          if (diff != 0) {
            return diff;
          }
          leftIndex += 1;
          rightIndex += 1;
        }
        continue;
      }
      // Both chars are digits, we must evaluate entire number

      // Skip leading 0's, remembering how many more the left number has
      int zeroCorrection = 0;
      while (leftChar == '0') {
        zeroCorrection++;
        leftIndex++;
        if (leftIndex == leftLength) {
          break;
        }
        leftChar = leftString.charAt(leftIndex);
      }
      while (rightChar == '0') {
        zeroCorrection--;
        rightIndex++;
        if (rightIndex == rightLength) {
          break;
        }
        rightChar = rightString.charAt(rightIndex);
      }

      // check whether any digits are left after the zeros
      boolean isMoreLeftWord =
          leftIndex == leftLength || !Character.isDigit(leftChar);
      boolean isMoreRightWord =
          rightIndex == rightLength || !Character.isDigit(rightChar);

      // "0" vs "05" returns -1 because only the right side has digits after its zeros.
      if (isMoreLeftWord ^ isMoreRightWord) {
        // exactly one number has no digits left after its zeros
        return (isMoreLeftWord) ? -1 : 1;
      }
      // The zero difference is dropped here, so "00a" vs "0a" goes on to compare "a" with "a".
      if (isMoreLeftWord) {
        // both numbers consisted of zeros only
        continue;
      }
      // both strings have digits left

      int difference = 0;
      // More digits wins before any digit difference: "29" vs "100" returns -1 even though the
      // first digit difference is positive.
      do {
        // the first differing digit decides between numbers of equal length
        if (difference == 0) {
          difference = leftChar - rightChar;
        }
        leftIndex++;
        rightIndex++;
        if (leftIndex == leftLength && rightIndex == rightLength) {
          // reached the end, decide based on the digit difference
          // or lack thereof
          return difference != 0 ? difference : zeroCorrection;
        }

        // A tie in the digits so far, or more digits on the right, makes the left side smaller.
        if (leftIndex == leftLength) {
          return ((difference == 0)
              || Character.isDigit(rightString.charAt(rightIndex)))
              ? -1 : difference;
        }
        if (rightIndex == rightLength) {
          return ((difference == 0)
              || Character.isDigit(leftString.charAt(leftIndex)))
              ? 1 : difference;
        }

        leftChar = leftString.charAt(leftIndex);
        rightChar = rightString.charAt(rightIndex);
        leftDigit = Character.isDigit(leftChar);
        rightDigit = Character.isDigit(rightChar);
      } while (leftDigit && rightDigit);

      if (!leftDigit && !rightDigit) {
        // both numbers have the same number of places
        if (difference != 0) {
          return difference;
        }
        continue;
      }

      // the number with more places is greater
      return leftDigit ? 1 : -1;
    }

    // end of comparison, the strings are identical
    return 0;
  }

}
