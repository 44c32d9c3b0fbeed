/*
 * Checked exception with nothing beyond what Exception itself provides.
 */
package errors;

public final class CacheLockedException extends Exception
{
}
