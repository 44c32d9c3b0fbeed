package image.resize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads format, size, colour depth and image count from the header of a JPEG, PNG, GIF or BMP
 * stream. Set the input, then call check(); the getters are valid only when it returned true.
 */
public class ImageInfoParser {
	public static final int FORMAT_JPEG = 0;
	public static final int FORMAT_GIF = 1;
	public static final int FORMAT_PNG = 2;
	public static final int FORMAT_BMP = 3;

	private static final String[] FORMAT_NAMES = { "JPEG", "GIF", "PNG", "BMP" };
	private static final String[] MIME_TYPES = { "image/jpeg", "image/gif", "image/png", "image/bmp" };

	private DataInputStream in;
	private int format = -1;
	private int width;
	private int height;
	private int bitsPerPixel;
	private int numberOfImages;

	public void setInput(InputStream input) {
		in = new DataInputStream(input);
	}

	public boolean check() {
		format = -1;
		width = height = bitsPerPixel = numberOfImages = 0;
		try {
			int b1 = in.readUnsignedByte();
			int b2 = in.readUnsignedByte();
			if (b1 == 0xFF && b2 == 0xD8) return readJpeg();
			if (b1 == 0x89 && b2 == 'P') return readPng();
			if (b1 == 'G' && b2 == 'I') return readGif();
			if (b1 == 'B' && b2 == 'M') return readBmp();
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean readJpeg() throws IOException {
		while (true) {
			int marker = in.readUnsignedByte();
			if (marker != 0xFF) return false;
			int type = in.readUnsignedByte();
			while (type == 0xFF) type = in.readUnsignedByte();
			if (type == 0xD9 || type == 0xDA) return false; // image data or end before a frame header
			int length = in.readUnsignedShort();
			// SOF0..SOF15 carry the frame size; C4 (DHT), C8 (JPG) and CC (DAC) share the range.
			if (type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC) {
				int precision = in.readUnsignedByte();
				height = in.readUnsignedShort();
				width = in.readUnsignedShort();
				int components = in.readUnsignedByte();
				bitsPerPixel = precision * components;
				return found(FORMAT_JPEG, 1);
			}
			skip(length - 2);
		}
	}

	private boolean readPng() throws IOException {
		byte[] rest = new byte[6];
		in.readFully(rest);
		if (rest[0] != 'N' || rest[1] != 'G') return false;
		in.readInt(); // IHDR length
		if (in.readInt() != 0x49484452) return false; // "IHDR"
		width = in.readInt();
		height = in.readInt();
		int depth = in.readUnsignedByte();
		int colorType = in.readUnsignedByte();
		int channels;
		switch (colorType) {
			case 2: channels = 3; break;
			case 4: channels = 2; break;
			case 6: channels = 4; break;
			default: channels = 1; break;
		}
		bitsPerPixel = depth * channels;
		return found(FORMAT_PNG, 1);
	}

	private boolean readGif() throws IOException {
		byte[] rest = new byte[4];
		in.readFully(rest);
		if (rest[0] != 'F' || rest[1] != '8' || (rest[2] != '7' && rest[2] != '9') || rest[3] != 'a') return false;
		width = readLittleShort();
		height = readLittleShort();
		bitsPerPixel = (in.readUnsignedByte() & 7) + 1;
		return found(FORMAT_GIF, 1);
	}

	private boolean readBmp() throws IOException {
		skip(16); // file size, reserved, data offset, header size
		width = readLittleInt();
		height = Math.abs(readLittleInt());
		readLittleShort(); // planes
		bitsPerPixel = readLittleShort();
		return found(FORMAT_BMP, 1);
	}

	private boolean found(int fmt, int images) {
		if (width <= 0 || height <= 0) return false;
		format = fmt;
		numberOfImages = images;
		return true;
	}

	private int readLittleShort() throws IOException {
		int lo = in.readUnsignedByte();
		return lo | (in.readUnsignedByte() << 8);
	}

	private int readLittleInt() throws IOException {
		int lo = readLittleShort();
		return lo | (readLittleShort() << 16);
	}

	private void skip(int n) throws IOException {
		while (n > 0) {
			int skipped = in.skipBytes(n);
			if (skipped <= 0) {
				in.readUnsignedByte();
				skipped = 1;
			}
			n -= skipped;
		}
	}

	public int getFormat() {
		return format;
	}

	public String getFormatName() {
		return format >= 0 ? FORMAT_NAMES[format] : null;
	}

	public String getMimeType() {
		return format >= 0 ? MIME_TYPES[format] : null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getNumberOfImages() {
		return numberOfImages;
	}
}
