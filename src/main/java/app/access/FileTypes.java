package app.access;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The kind of a file, from its name's extension or its MIME type: 0 image, 1 video, 2 music,
 * 3 document, 4 anything else.
 */
public final class FileTypes {
	public static final byte IMAGE = 0;
	public static final byte VIDEO = 1;
	public static final byte MUSIC = 2;
	public static final byte DOCUMENT = 3;
	public static final byte OTHER = 4;

	private static final Map<String, Byte> byExtension = new HashMap<String, Byte>();

	static {
		put(IMAGE, "jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "tif", "tiff", "heic", "heif");
		put(VIDEO, "mp4", "m4v", "mov", "avi", "mkv", "webm", "3gp", "3g2", "mpg", "mpeg", "wmv", "flv");
		put(MUSIC, "mp3", "m4a", "aac", "ogg", "oga", "flac", "wav", "wma", "opus", "mid", "midi");
		put(DOCUMENT, "pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf");
	}

	private FileTypes() {
	}

	private static void put(byte type, String... extensions) {
		for (String extension : extensions) {
			byExtension.put(extension, type);
		}
	}

	public static byte typeOf(FileName name) {
		if (name == null) {
			return OTHER;
		}
		Byte type = byExtension.get(name.extension().toLowerCase(Locale.ROOT));
		return type == null ? OTHER : type;
	}

	public static boolean isImageType(byte type) {
		return type == IMAGE;
	}

	public static byte typeOf(String mimeType) {
		if (mimeType == null) {
			return OTHER;
		}
		String mime = mimeType.toLowerCase(Locale.ROOT);
		if (mime.startsWith("image/")) {
			return IMAGE;
		}
		if (mime.startsWith("video/")) {
			return VIDEO;
		}
		if (mime.startsWith("audio/")) {
			return MUSIC;
		}
		if (mime.equals("application/pdf") || mime.startsWith("text/")) {
			return DOCUMENT;
		}
		return OTHER;
	}

	public static byte detect(FileName name) {
		return typeOf(name);
	}
}
