/*
 * Reads basic image information from a file entry and turns stored properties into an ImageExtras
 * record. The constructor calls read, which opens the entry's stream and lets ImageInfoParser
 * check and parse it. On success read copies format, size, depth and image count into fields and
 * into the inherited properties map, and it closes the stream in a finally block. getExtras
 * combines the width and height fields with EXIF-style keys looked up in properties.
 */
package image.metadata;

import files.FileEntry;
import image.resize.ImageInfoParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import media.extras.Extras;
import media.extras.ImageExtras;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ImageMetadata extends MetadataBase {
	private static final Logger LOG = LoggerFactory.getLogger(ImageMetadata.class);
	private String fileName;
	private String formatName;
	private int width;
	private int height;
	private int bitsPerPixel;
	private int numberOfImages;
	private String mimeType;
	private int formatCode;

	/**
	 * If read throws, the IOException propagates out of the constructor, so callers never get a
	 * partly read instance.
	 */
	public ImageMetadata(FileEntry entry) throws IOException {
		source = entry;
		read(entry);
	}

	@Override
	public Extras getExtras() {
		final ImageExtras extras = new ImageExtras();
		extras.width = width;
		extras.height = height;

		// The calendar starts cleared with zero milliseconds, so getTimeInMillis depends only on
		// the parsed fields and the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.set(0, 0, 0, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String value = properties.get("Date/Time Original");
		if (value != null) {
			try {
				// The value must have the form "YYYY:MM:DD hh:mm:ss". Any other shape, or a
				// non-numeric part whose exception is swallowed below, leaves dateTaken at 0.
				String[] parts = value.split(" ");
				if (parts.length == 2) {
					String[] dateParts = parts[0].split(":");
					String[] timeParts = parts[1].split(":");
					if ((dateParts.length == 3) && (timeParts.length == 3)) {
						// Calendar months start at 0, so month "03" becomes 2.
						calendar.set(Integer.valueOf(dateParts[0]).intValue(), Integer.valueOf(dateParts[1]).intValue() - 1,
								Integer.valueOf(dateParts[2]).intValue(), Integer.valueOf(timeParts[0]).intValue(),
								Integer.valueOf(timeParts[1]).intValue(), Integer.valueOf(timeParts[2]).intValue());
						extras.dateTaken = calendar.getTimeInMillis();
					}
				}
			} catch (Exception e) {
			}
		}

		extras.model = properties.get("Model");
		value = properties.get("Aperture Value");
		if (value == null) value = properties.get("F-Number");
		extras.aperture = value;
		extras.exposureTime = properties.get("Exposure Time");

		String v1 = properties.get("Focal Length");
		String v2 = properties.get("Focal Length 35");
		// With both present, for example "50 mm" and "75 mm", this gives "50 mm (75 mm)". With
		// only the second present, the first part reads "null".
		extras.focalLength = (v2 != null) ? (v1 + " (" + v2 + ")") : v1;
		extras.iso = properties.get("ISO Speed Ratings");
		extras.lens = properties.get("Lens");
		if (properties.get("Orientation") != null) extras.orientation = properties.get("Orientation");
		

		return extras;
	}

	public void read(FileEntry fileEntry) throws IOException {


		InputStream is = fileEntry.openStream();

		try {
			final ImageInfoParser p = new ImageInfoParser();
			p.setInput(is);
			// If check fails, the fields keep 0 or null and no properties are added, so getExtras
			// reports no size.
			if (p.check()) {

				formatName = p.getFormatName();
				mimeType = p.getMimeType();
				width = p.getWidth();
				height = p.getHeight();
				bitsPerPixel = p.getBitsPerPixel();
				numberOfImages = p.getNumberOfImages();
				formatCode = p.getFormat();
				fileName = fileEntry.getName();

				properties.put("name", fileName);
				properties.put("formatName", formatName);
				properties.put("width", Integer.toString(width));
				properties.put("height", Integer.toString(height));
				properties.put("bitsPerPixel", Integer.toString(bitsPerPixel));
				properties.put("numberOfImages", Integer.toString(numberOfImages));
				properties.put("mimeType", mimeType);
				properties.put("format", Integer.toString(formatCode));

			} else LOG.info("filetype not supported, file is: {}", fileEntry.getName());

		} finally {
			is.close();
		}

	}
}
