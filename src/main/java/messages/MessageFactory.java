/*
 * Maps short type ids to newly created, unfilled instances of message, exception and settings
 * classes. Every id not listed yields null. register installs one instance of this factory with
 * the base factory through its inherited one-argument register. Each lookup creates a new object.
 */
package messages;

import app.access.FilePath;
import app.access.LinkedRecord;
import app.access.StringValue;
import app.codec2.TraceRecord;
import app.collections.PackedRecord;
import app.lock.request.SignaturePairMessage;
import app.lock.request.SignatureTypeMessage;
import codec.KeyRange;
import codec.SimpleMessage;
import codec4.Encodable;
import protocol.EmptyMessage;
import protocol.InvalidIdentityNameException;
import protocol.InvalidFileNameException;
import protocol.NameTooBigException;
import protocol.NameTooShortException;
import protocol.RawDataMessage;
import protocol.ResponseMessage;
import protocol.UnknownMessage;
import settings.CacheSettings;
import settings.LanguageSettings;
import settings.RuleListSettings;
import settings.ServerAddress;
import settings.StorageSettings;

public final class MessageFactory extends app.serial.reader.MessageFactory {
	
	@Override
	public final Encodable findFactory(short type) {
		Encodable result;
		// Each case must agree with the created class's getTypeId. For example, 2400 gives
		// SimpleMessage and 2851 gives KeyRange, matching their shown ids. Unlisted ids such as
		// 2406 and 2408 reach default.
		switch(type) {	
		case 2400:
			result = new SimpleMessage();
			break;
		case 2401:
			result = new SignatureTypeMessage();
			break;
		case 2402:
			result = new InvalidFileNameException();
			break;
		case 2403:
			result = new EmptyMessage();
			break;
		case 2404:
			result = new RawDataMessage();
			break;
		case 2405:
			result = new ResponseMessage();
			break;
		case 2407:
			result = new UnknownMessage();
			break;
		case 2409:
			result = new NameTooShortException();
			break;
		case 2410:
			result = new InvalidIdentityNameException();
			break;
		case 2411:
			result = new SignaturePairMessage();
			break;
		case 2412:
			result = new NameTooBigException();
			break;
		case 2504:
			result = new CacheSettings();
			break;
		case 2506:
			result = new RuleListSettings();
			break;
		case 2507:
			result = new LanguageSettings();
			break;
		case 2508:
			result = new StorageSettings();
			break;
		case 2512:
			result = new ServerAddress();
			break;
		case 2600:
			result = new StringValue();
			break;
		case 2601:
			result = new LinkedRecord();
			break;
		case 2702:
			result = new FilePath();
			break;
		case 2801:
			result = new TraceRecord((byte) 0);
			break;
		case 2851:
			result = new KeyRange();
			break;
		case 6521:
			result = new PackedRecord();
			break;
		default:
			// Callers receive null for any unmapped type id.
			result = null;
			break;
		}
		return result;
	}
	public static void register() {
		MessageFactory.register(new MessageFactory());
	}
}
