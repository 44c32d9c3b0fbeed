/*
 * Null-safe equality: two nulls match; otherwise the first argument's equals decides.
 */
package support;

public final class Equality 
{
   public static boolean equal(Object a, Object b)
   {
		return (a == b) || (a != null && a.equals(b)) ;
    }
}
