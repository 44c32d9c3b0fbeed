/*
 * Message factory for the cache's message types, installed by calling register; findFactory maps
 * an id to a new, empty message instance.
 */
package torrent.cache;

import app.serial.reader.BaseMessage;
import app.serial.reader.MessageFactory;
import app.upload.UploadItem;
import app.upload.UploadPage;
import blobs.Metadata;
import codec4.Encodable;

public final class CacheMessageFactory extends MessageFactory {
	
	public static void register() {
		MessageFactory.register(new CacheMessageFactory());
	}

	@Override
	public final Encodable findFactory(short id) {
		BaseMessage op;
		switch (id) {
			case 307:
				op = new Metadata();
				break;
			case 5000:
				op = new UploadItem();
				break;
			case 5001:
				op = new UploadPage();
				break;
			// An unknown id yields null rather than an exception.
			default:
				op = null;
				break;
		}
		return op;
	}
	
}
