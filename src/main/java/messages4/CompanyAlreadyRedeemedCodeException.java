/*
 * Remote error with type id 1843 for a company that has already redeemed a code. Its text comes
 * from one message key, filled with the company name and both voucher codes.
 */
package messages4;

import app.access.DefaultName;
import app.billing.purchase.VoucherCode;
import app.resources.CommonMessages;
import app.resources.Locales;
import rpc.errors.RemoteException;

public final class CompanyAlreadyRedeemedCodeException extends RemoteException {

    private DefaultName companyName;
    private VoucherCode existingCompany;
    private VoucherCode requestedCompany;

    @Override
    public final String getMessage() {
        return CommonMessages.translate(
                "CompanyAlreadyRedeemedCodeException.Message", Locales.DEFAULT_LOCALE,
                new Object[]{companyName, existingCompany, requestedCompany});
    }

    @Override
    public final String getLocalizedMessage() {
        return CommonMessages.translate(
                "CompanyAlreadyRedeemedCodeException.Message",
                companyName, existingCompany, requestedCompany);
    }

    @Override
    public final short getTypeId() {
        return 1843;
    }
}
