package standin.storage;

import app.codec2.Serializer;
import app.relation.RecordTypeCodes;
import messages4.BaseRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The storage stand-in's billing kinds (see {@link StorageStandIn}): the billing side answers
 * unpaid, so a voucher code sent to be redeemed (TextPairRecord, 118: the code and the account's
 * name) is always refused with the code error (1806) that the request decodes. The codes tried are
 * kept in {@link #refused}.
 */
public final class BillingKinds {

	/** Each code a client tried to redeem, as sent. */
	public final List<String> refused = new CopyOnWriteArrayList<>();

	static BillingKinds register(StorageStandIn s) {
		BillingKinds b = new BillingKinds();
		s.register(RecordTypeCodes.identityTypeCode, (byte) 118, call -> {
			b.refused.add(call.in.get() == 0 ? null : Serializer.readString(call.in));
			call.fail(new BaseRequest());
		});
		return b;
	}
}
