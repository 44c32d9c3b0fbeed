/*
 * Copies a tagged fixed-size block from a buffer. The first byte, peeked without moving the
 * position, picks 16 or 32 payload bytes, and the copy includes that tag byte, so tag 2 takes 33
 * bytes. write emits the block unchanged.
 */
package tree;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SizedBuffer
{
	private ByteBuffer data;

	private SizedBuffer(ByteBuffer buf)
	{
		byte code = buf.get(buf.position());
		assert (code == 1 || code == 2);
		int size;
		if (code == 1)
			size = 16;
		else
			size = 32;
		size += 1; // Tag byte
		data = ByteBuffer.allocate(size);
		int limit = buf.limit();
		((Buffer)buf).limit(size + buf.position());
		data.put(buf);
		((Buffer)data).flip();
		((Buffer)buf).limit(limit);
	}

	public final void write(ByteBuffer buf)
	{
		buf.put(data.slice());
	}

	public static SizedBuffer read(ByteBuffer buf)
	{
		return new SizedBuffer(buf);
	}
}
