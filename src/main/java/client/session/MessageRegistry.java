package client.session;

import app.billing.purchase.ReferralPurchase;
import app.change.PairInvite;
import app.change.PairRelation;
import app.change.PendingList;
import app.layout.PanelOptions;
import app.layout.ProductFilter;
import app.layout.StyleSet;
import billing.BaseCharge;
import billing.CommentCharge;
import billing.CouponCharge;
import billing.FixedDiscountCharge;
import billing.InvoiceCharge;
import billing.QuantityCharge;
import billing.ReferenceCharge;
import billing.RefundCharge;
import billing.ServiceCharge;
import billing.ShippingCharge;
import billing.TaxCharge;
import entry.LanladexEntry;
import group.GroupDetails;
import group.GroupSummary;
import payment.PaymentDetails;
import payment.PaymentReference;
import payment.PaypalTransactionId;
import payment.ProductLabel;
import quota.CompanyQuota;
import quota.DeviceQuota;
import codec4.Encodable;
import app.serial.reader.MessageFactory;

/**
 * Creates the account values, by type id, that come inside session replies (groups and their
 * layout, pairings, purchases, payments, quotas, entries, billing charges) and no other factory knows.
 */
public final class MessageRegistry extends MessageFactory {

	public static void register() {
		MessageFactory.register(new MessageRegistry());
	}

	@Override
	public final Encodable findFactory(final short id) {
		switch (id) {
		case 303:
			return new GroupSummary();
		case 306:
			return new GroupDetails();
		case 308:
			return new PairRelation();
		case 309:
			return new PendingList();
		case 315:
			return new PaymentDetails();
		case 316:
			return new PaypalTransactionId();
		case 317:
			return new ReferralPurchase();
		case 318:
			return new PairInvite();
		case 324:
			return new DeviceQuota();
		case 327:
			return new ProductLabel();
		case 329:
			return new CompanyQuota();
		case 335:
			return new PaymentReference();
		case 351:
			return new LanladexEntry();
		case 1700:
			return new BaseCharge();
		case 1701:
			return new QuantityCharge();
		case 1702:
			return new InvoiceCharge();
		case 1703:
			return new CommentCharge();
		case 1704:
			return new ReferenceCharge();
		case 1705:
			return new ServiceCharge();
		case 1706:
			return new ShippingCharge();
		case 1707:
			return new TaxCharge();
		case 1708:
			return new CouponCharge();
		case 1709:
			return new FixedDiscountCharge();
		case 1710:
			return new RefundCharge();
		case 2502:
			return new StyleSet();
		case 2510:
			return new PanelOptions();
		case 2511:
			return new ProductFilter();
		default:
			return null;
		}
	}
}
