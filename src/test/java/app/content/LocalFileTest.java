package app.content;

import static org.junit.Assert.fail;

import hashing.Hash160;

import java.nio.ByteBuffer;

import org.junit.Test;

public class LocalFileTest
	{
	@Test
	public void refusesUnknownTypeAndDeletingWhileInUse() throws Exception
		{
		try
			{
			LocalFile.create(null, ByteBuffer.wrap(new byte[] {9, 0, 0}));
			fail("unknown type accepted");
			}
		catch (IllegalArgumentException expected)
			{
			}

		final BlockLocalFile file = new BlockLocalFile(null, new Hash160(new byte[20]), null, 1);
		file.acquire();
		try
			{
			file.deleteFile();
			fail("deleted while in use");
			}
		catch (FileBusyException expected)
			{
			}
		}
	}
