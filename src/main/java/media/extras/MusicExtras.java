/*
 * Holds track metadata, shows it as translated display entries, and serializes it to a ByteBuffer
 * in a field order shared by the reading constructor and write. New instances use type 4. The
 * track number is stored as a decimal string for type 3 and as a raw short otherwise, and both
 * directions branch on the same type byte. Setters cover only some fields; year, disc number and
 * comment are set only by deserialization.
 */
package media.extras;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.resources.Messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class MusicExtras extends Extras {
	
	private String title,album,artist,composer,genre,comment;
	private int year,discNumber;
	private long duration;
	private short trackNumber;

	public MusicExtras() {
		super((byte) 4);
	}

	@Override
	public final ArrayList<ExtraEntry> getEntries(boolean absoluteDates) {
		ArrayList<ExtraEntry> ret=new ArrayList<ExtraEntry>();
		
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.0"),title));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.1"),Formats.formatDuration(duration)));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.2"),album));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.3"),artist));
		// Zero track, year and disc numbers mean unknown and become null, so these entries show no
		// value.
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.4"),trackNumber==0?null:String.valueOf(trackNumber)));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.5"),genre));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.6"),year==0?null:String.valueOf(year)));	
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.7"),discNumber==0?null:String.valueOf(discNumber)));	
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.8"),composer));
		ret.add(new ExtraEntry(Messages.translate("MusicExtras.9"),comment));
		return ret;
	}

	@Override	
	public final String getSummary() {
		// The fields are joined with single spaces; null fields appear as "null" and an unset
		// track number as "0".
		return "" + artist + " " + album + " " + composer + " " + comment + " " + genre + " " + title + " " + trackNumber;
	}
	
	public final void setArtist(String artist) {
		this.artist=artist;
	}

	public final void setAlbum(String album) {
		this.album=album;
	}

	public final void setComposer(String composer) {
		this.composer=composer;
	}

	public final void setDuration(long duration) {
		this.duration=duration;
	}

	public final void setGenre(String genre) {
		this.genre=genre;
	}
	
	public final void setTitle(String title) {
		this.title=title;
	}

	public final void setTrackNumber(short trackNumber) {
		this.trackNumber=trackNumber;
	}
	
	public MusicExtras(ByteBuffer bb) {
		super(bb);

		// This order must mirror write exactly; a change on one side has to be made on the other,
		// or every following field is misread.
		artist=Serializer.readString(bb);
		album=Serializer.readString(bb);
		year=Serializer.readInt(bb);
		composer=Serializer.readString(bb);
		comment=Serializer.readString(bb);
		duration=Serializer.readLong(bb);
		genre=Serializer.readString(bb);
		discNumber=Serializer.readInt(bb);
		title=Serializer.readString(bb);
		
		// For type 3 the text is parsed, and unparsable text such as "3/12" falls back to track 0.
		if (type==3) {
			// type 3 records hold the track number as a string
			try {
				trackNumber=Short.parseShort(Serializer.readString(bb));
			} catch (NumberFormatException ex) {
				trackNumber=0;
			}
		}
		else trackNumber=bb.getShort();
		
	}
	
	@Override
	public final void write(ByteBuffer bb) {
		super.write(bb);

		Serializer.writeString(artist, bb);
		Serializer.writeString(album, bb);
		Serializer.write(year, bb);		
		Serializer.writeString(composer, bb);
		Serializer.writeString(comment, bb);
		Serializer.write(duration, bb);
		Serializer.writeString(genre, bb);	
		Serializer.write(discNumber, bb);
		Serializer.writeString(title, bb);
		// Type 3 writes the number as text, so 7 becomes "7" and the reading constructor's parse
		// restores it.
		if (type==3) Serializer.writeString(String.valueOf(trackNumber), bb);
		else Serializer.write(trackNumber, bb);

	}

}
