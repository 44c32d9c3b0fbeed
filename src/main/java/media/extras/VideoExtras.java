/*
 * Video metadata holding only a duration. It is shown as one formatted entry and serialized after
 * the type byte as a long. New instances use type 2 and the summary is always empty.
 */
package media.extras;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.resources.Messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class VideoExtras extends Extras {

	private long duration;
	
	public VideoExtras() {
		super((byte) 2);
	}

	@Override
	public final ArrayList<ExtraEntry> getEntries(boolean absoluteDates) {
		ArrayList<ExtraEntry> ret=new ArrayList<ExtraEntry>();
		
		ret.add(new ExtraEntry(Messages.translate("VideoExtras.0"),Formats.formatDuration(duration)));

		return ret;
	}

	@Override
	public final String getSummary() {
		return "";
	}

	public VideoExtras(ByteBuffer bb) {
		super(bb);
		duration=Serializer.readLong(bb);		
	}

	@Override
	public final void write(ByteBuffer bb) {
		super.write(bb);
		Serializer.write(duration, bb);
	}

}
