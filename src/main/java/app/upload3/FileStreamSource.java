/*
 * Wraps a FileEntry as a StreamSource. openStream may be called once and keeps the stream so close
 * can close it, so close requires a prior openStream.
 */
package app.upload3;

import app.access.KeyPair;
import app.codec2.Formats;
import app.stream.StreamSource;
import files.FileEntry;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates a {@link FileEntry} as a {@link StreamSource}
 */
public class FileStreamSource implements StreamSource
{
	private FileEntry  file;
	private InputStream stream;
	private KeyPair header;
	
	public FileStreamSource(KeyPair header, FileEntry fileEntry)
	{
		this.file = fileEntry;
		this.header = header;
	}

	@Override
	public final InputStream openStream() throws IOException
	{
		// A second open trips this assert when assertions are enabled.
		assert stream == null;
		return (this.stream = file.openStream());
	}

	@Override
	public final long getLength()
	{
		return file.getLength();
	}

	@Override
	public final void close() throws IOException
	{
		stream.close();
	}
	
	@Override
	public String toString()
	{
		return "Reading "+file.getName()+"("+Formats.formatBytes((double) getLength())+")";
	}
}
