package standin.storage;

import app.relation.RecordTypeCodes;
import messages4.BaseRequest;

/**
 * The storage stand-in's billing kinds (see {@link StorageStandIn}): the billing side answers
 * unpaid, so a voucher code sent to be redeemed (TextPairRecord, 118: the code and the account's
 * name) is always refused with the code error (1806) that the request decodes.
 */
final class BillingKinds {

	private BillingKinds() {
	}

	static void register(StorageStandIn s) {
		s.register(RecordTypeCodes.identityTypeCode, (byte) 118, call -> call.fail(new BaseRequest()));
	}
}
