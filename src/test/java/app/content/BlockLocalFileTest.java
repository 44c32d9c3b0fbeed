package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hashing.Hash160;
import localcache.LocalFileCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockLocalFileTest
	{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void readsStoredRangeAndNothingPastTheEnd() throws Exception
		{
		final LocalFileCache cache = new LocalFileCache(dir.getRoot(), false);
		final Hash160 name = new Hash160(new byte[20]);
		Files.write(new File(cache.getLargeDir(), name.toString()).toPath(), new byte[] {1, 2, 3, 4, 5, 6});
		final BlockLocalFile file = new BlockLocalFile(cache, name, null, 6);
		file.loadFromFile();

		final byte[] buffer = new byte[8];
		assertEquals(2, file.read(null, buffer, 4, 1, 5));
		assertArrayEquals(new byte[] {0, 5, 6, 0, 0, 0, 0, 0}, buffer);
		assertEquals(-1, file.read(null, buffer, 6, 0, 2));
		assertEquals(-1, file.read(null, buffer, 7, 0, 2));
		}
	}
