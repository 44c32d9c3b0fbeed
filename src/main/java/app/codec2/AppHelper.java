/*
 * Treats null, or an object whose toString is empty, as empty.
 */
package app.codec2;

public final class AppHelper {

  public static boolean isNullOrEmpty(Object object) {
    return object == null || object.toString().length() == 0;
  }

}
