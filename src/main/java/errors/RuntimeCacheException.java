/*
 * Unchecked exception that adds no fields or methods to RuntimeException.
 */
package errors;

public final class RuntimeCacheException extends RuntimeException
{
}
