package app.upload3;

import app.resources.Messages;

/**
 * Exception for when the size of a file exceeds the limit of 100 GiB.
 */
public final class FileSizeExceededException extends Exception
{
	private FileSizeExceededException(String file)
	{
		super(Messages.translate("AddFileTransaction.ExceededMaxFileSize", file, Long.valueOf(100L)));
	}

	/**
	 * 107374182400 = 100 * 1024^3. Exactly 100 GiB passes, and one byte more throws.
	 */
	public static void checkMaxSize(String name, long size) throws FileSizeExceededException
	{
		// 100 GiB
		if (size > 107374182400L) throw new FileSizeExceededException(name);
	}
}
