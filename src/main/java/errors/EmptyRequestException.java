/*
 * Checked exception whose only possible cause is another EmptyRequestException.
 */
package errors;

public final class EmptyRequestException extends Exception
{
	public EmptyRequestException()
	{
	}
	public EmptyRequestException(EmptyRequestException cause)
	{
		super(cause);
	}
}
