package localcache;

import static org.junit.Assert.assertTrue;

import app.content.BlockLocalFile;
import app.content.LocalFile;
import hashing.Hash160;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileCacheTest
	{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test(timeout = 10000)
	public void cleanupChecksANeededBlockFileUntouchedForTwoDays() throws Exception
		{
		final LocalFileCache cache = new LocalFileCache(dir.getRoot(), false);
		final Hash160 name = new Hash160(new byte[20]);
		final File data = new File(cache.getLargeDir(), name.toString());
		Files.write(data.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
		// The stored state of a block file of 6 bytes, last touched two days ago.
		final long touched = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
		final ByteBuffer state = ByteBuffer.allocate(64);
		state.put((byte) 2);
		name.writeTo(state);
		state.putLong(6).put((byte) 0).putLong(touched).put((byte) 0).put((byte) 0);
		state.flip();
		final LocalFile file = LocalFile.create(cache, state);
		((BlockLocalFile) file).loadFromFile();
		file.setNeeded(true);

		cache.cleanup(Collections.<Hash160>emptySet(), 0);

		assertTrue(data.isFile());
		}
	}
