package app.runtime;

import app.codec2.TraceMessage;
import app.lock.EntryList;
import app.metadata.ChunkSet;
import callbacks.IndexedValuesMessage;
import consumer.ConsumerStatus;
import message2.ChangeSet;
import message2.LegacyRecord1401;
import message2.LegacyRecord1404;
import message2.LegacyRecord1405;
import message2.LegacyRecord1406;
import message2.LegacyRecord1408;
import message2.LegacyRecord1409;
import message2.LegacyRecord1410;
import message2.LegacyRecord1412;
import message2.LinkRecord;
import codec4.Encodable;
import app.serial.reader.MessageFactory;

/**
 * Creates the records, by type id, that the local caches store and read back (entry lists, legacy
 * change records, chunk sets and the like) and no other factory knows.
 */
public final class CacheTypeRegistry extends MessageFactory {

	public static void register() {
		MessageFactory.register(new CacheTypeRegistry());
	}

	@Override
	public final Encodable findFactory(final short id) {
		switch (id) {
		case 1007:
			return new ChunkSet();
		case 1400:
			return new EntryList();
		case 1401:
			return new LegacyRecord1401();
		case 1404:
			return new LegacyRecord1404();
		case 1405:
			return new LegacyRecord1405();
		case 1406:
			return new LegacyRecord1406();
		case 1408:
			return new LegacyRecord1408();
		case 1409:
			return new LegacyRecord1409();
		case 1410:
			return new LegacyRecord1410();
		case 1412:
			return new LegacyRecord1412();
		case 1415:
			return new ChangeSet();
		case 1423:
			return new LinkRecord();
		case 2801:
			return new TraceMessage();
		case 4122:
			return new IndexedValuesMessage();
		case 8350:
			return new ConsumerStatus();
		default:
			return null;
		}
	}
}
