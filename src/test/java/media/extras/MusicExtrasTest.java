package media.extras;

import static org.junit.Assert.assertEquals;

import app.codec2.Serializer;
import java.nio.ByteBuffer;
import org.junit.Test;

public class MusicExtrasTest {

	@Test
	public void aTag3RecordWrittenBackReadsItsTrackNumberAgain() {
		ByteBuffer bb = ByteBuffer.allocate(256);
		bb.put((byte) 3);
		for (String s : new String[] { "artist", "album" }) Serializer.writeString(s, bb);
		Serializer.write(1999, bb);
		for (String s : new String[] { "composer", "comment" }) Serializer.writeString(s, bb);
		Serializer.write(180000L, bb);
		Serializer.writeString("genre", bb);
		Serializer.write(1, bb);
		Serializer.writeString("title", bb);
		Serializer.writeString("7", bb);
		bb.flip();
		ByteBuffer again = ByteBuffer.allocate(256);
		new MusicExtras(bb).write(again);
		again.flip();
		assertEquals("artist album composer comment genre title 7", new MusicExtras(again).getSummary());
	}
}
