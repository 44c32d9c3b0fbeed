/*
 * Callback for a reply carrying one CountryCode, delivered through onItem.
 */
package net.zalvilix;

import app.codec2.CountryCode;
import net.talletra.ResponseHandler;

public interface ItemListener extends ResponseHandler {
    void onItem(CountryCode companyReq);
}
