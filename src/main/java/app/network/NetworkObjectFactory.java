package app.network;

import app.change.NodeLink;
import app.profile.UserProfile2;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageFactory;
import codec4.Encodable;
import net.zalvilix.SessionInfo;
import quota.GroupQuota;
import quota.Quota2;
import subscription.Discount;
import subscription.DiscountedSubscription;
import subscription.LegacyDiscountedSubscription;
import subscription.RecurringSubscription;
import subscription.Subscription;
import usage.TimedValue;
import vat.VatNumber;
import vat.VatRegistration;

/**
 * Creates the objects that the servers send inside other messages (profile, quota, subscription,
 * VAT and session objects) and that no other factory knows, for decoding.
 */
public final class NetworkObjectFactory extends MessageFactory {

	public static void register() {
		MessageFactory.register(new NetworkObjectFactory());
	}

	/**
	 * A fresh, empty object for the given type id, or null when the id is not one of these.
	 */
	@Override
	public final Encodable findFactory(final short id) {
		final BaseMessage result;
		switch (id) {
		case 301:
			result = new UserProfile2();
			break;
		case 314:
			result = new NodeLink();
			break;
		case 319:
			result = new Quota2();
			break;
		case 325:
			result = new GroupQuota();
			break;
		case 326:
			result = new Subscription();
			break;
		case 331:
			result = new VatNumber();
			break;
		case 332:
			result = new RecurringSubscription();
			break;
		case 333:
			result = new LegacyDiscountedSubscription();
			break;
		case 334:
			result = new VatRegistration();
			break;
		case 336:
			result = new Discount();
			break;
		case 337:
			result = new DiscountedSubscription();
			break;
		case 338:
			result = new SessionInfo();
			break;
		case 339:
			result = new TimedValue();
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
}
