/*
 * Holds image size, capture time and camera details, shows them as translated display entries, and
 * serializes them to a ByteBuffer. The reading constructor must take the fields in exactly the
 * order write puts them: aperture, exposure time, focal length, height, ISO, lens, model, date,
 * width, then orientation. New records use type 5. Orientation is read and written only when the
 * type byte is 5.
 */
package media.extras;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.resources.Messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ImageExtras extends Extras {
	
	
	public int width,height;
	public long dateTaken;
	public String model,exposureTime,aperture,focalLength,iso,lens,orientation;

	public ImageExtras() {
		super((byte) 5);
	}

	@Override
	public final ArrayList<ExtraEntry> getEntries(boolean absoluteDates) {
		ArrayList<ExtraEntry> ret=new ArrayList<ExtraEntry>();
		
		// The size entry appears only when both values are non-zero; for example, 4000 and 3000
		// give "4000x3000".
		if (width!=0 && height!=0) ret.add(new ExtraEntry(Messages.translate("ImageExtras.0"),width+"x"+height));
		// A dateTaken of 0 means unknown and is skipped. The flag chooses absolute formatting over
		// relative formatting.
		if (dateTaken!=0) ret.add(new ExtraEntry(Messages.translate("ImageExtras.2"),absoluteDates?Formats.formatDateTimeDefault(dateTaken):Formats.formatRelativeDate(dateTaken)));
		
		// The remaining entries are always added even when their value is null.
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.3"),model));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.4"),exposureTime));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.5"),aperture));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.6"),focalLength));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.7"),iso));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.9"),lens));
		ret.add(new ExtraEntry(Messages.translate("ImageExtras.8"),orientation));
		
		return ret;
	}

	@Override
	public final String getSummary() {
		// Concatenating with "" yields the text "null" when model is null.
		return ""+model;
	}
	
	public ImageExtras(ByteBuffer bb) {
		super(bb);

		aperture=Serializer.readString(bb);
		exposureTime=Serializer.readString(bb);
		focalLength=Serializer.readString(bb);
		height=Serializer.readInt(bb);		
		iso=Serializer.readString(bb);
		lens=Serializer.readString(bb);	
		model=Serializer.readString(bb);
		dateTaken=Serializer.readLong(bb);
		width=Serializer.readInt(bb);
		
		// only type 5 records carry the orientation
		if (type==5) orientation=Serializer.readString(bb);
		else orientation="";
				
	}
	
	@Override
	public final void write(ByteBuffer bb) {
		super.write(bb);
		Serializer.writeString(aperture, bb);
		Serializer.writeString(exposureTime, bb);
		Serializer.writeString(focalLength, bb);		
		Serializer.write(height, bb);
		Serializer.writeString(iso, bb);
		Serializer.writeString(lens, bb);
		Serializer.writeString(model, bb);	
		Serializer.write(dateTaken, bb);
		Serializer.write(width, bb);	

		// This check must match the one in the reading constructor, or the fields of later records
		// are read out of step.
		if (type==5) Serializer.writeString(orientation, bb);
		
	}
}
