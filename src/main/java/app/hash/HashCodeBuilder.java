package app.hash;

/**
 * Assists in implementing {@link Object#hashCode()} methods by folding
 * appended values into a running hash.
 */
public final class HashCodeBuilder {

  /**
   * Each append computes hash = 37 * hash + value, wrapping on overflow. For example, appending
   * (byte) 5 to a new builder gives 37 * 17 + 5 = 634.
   */
  public HashCodeBuilder() {
    multiplier = 37;
    hash = 17;
  }

  /**
   * Append a <code>boolean</code> hashCode.
   *
   * @param value the boolean to add to the hashCode
   * @return this
   */
  public final HashCodeBuilder append(boolean value) {
    // True adds 0 and false adds 1.
    hash = multiplier * hash + (value ? 0 : 1);
    return this;
  }

  /**
   * Append a <code>byte</code> hashCode.
   *
   * @param value the byte to add to the hashCode
   * @return this
   */
  public final HashCodeBuilder append(byte value) {
    hash = multiplier * hash + value;
    return this;
  }

  /**
   * Append a <code>long</code> hashCode.
   *
   * @param value the long to add to the hashCode
   * @return this
   */
  public final HashCodeBuilder append(long value) {
    // The signed shift folds the high half into the low half. -1L contributes 0, the same as 0L.
    hash = multiplier * hash + (int) (value ^ (value >> 32));
    return this;
  }

  /**
   * Append an <code>Object</code> hashCode.
   *
   * @param obj the Object to add to the hashCode
   * @return this
   */
  public final HashCodeBuilder append(Object obj) {
    if (obj == null) {
      // Null still advances the hash by one multiplication, so later values shift position.
      hash = multiplier * hash;

    } else {
      Class<?> clazz = obj.getClass();

      // 'Switch' on type of array, to dispatch to the correct handler
      // This handles multi dimensional arrays
      if (clazz.isArray()) {

        // Arrays are hashed element by element, and nested Object arrays recurse. An empty array
        // leaves hash unchanged, unlike null.
        if (obj instanceof long[]) {
          long[] array = (long[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; ++index) {
              append(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof int[]) {
          int[] array = (int[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              hash = multiplier * hash + array[index];
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof short[]) {
          short[] array = (short[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              hash = multiplier * hash + array[index];
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof char[]) {
          char[] array = (char[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              // Each char widens to long and adds its code unit.
              append(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof byte[]) {
          byte[] array = (byte[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              append(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof double[]) {
          double[] array = (double[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              append(Double.doubleToLongBits(array[index]));
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof float[]) {
          float[] array = (float[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              hash = multiplier * hash + Float.floatToIntBits(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        } else if (obj instanceof boolean[]) {
          boolean[] array = (boolean[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              append(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        } else {
          Object[] array = (Object[]) obj;
          if (array != null) {
            for (int index = 0; index < array.length; index++) {
              append(array[index]);
            }
          } else {
            hash = multiplier * hash;
          }
        }
      } else {
        // Anything that is not an array uses its own hashCode.
        hash = multiplier * hash + obj.hashCode();
      }
    }
    return this;
  }

  /**
   * Return the computed <code>hashCode</code>.
   *
   * @return hashCode based on the fields appended
   */
  @Override
  public final int hashCode() {
    return hash;
  }

  /** Constant to use in building the hashCode. */
  private final int multiplier;

  /** Running total of the hashCode. */
  public int hash = 0;

}
