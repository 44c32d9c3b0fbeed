/*
 * Exposes one ServiceLocator, built from the given service in the constructor, as the result of
 * every getStatusInfo call.
 */
package com.lanladex.android;

import app.status.StatusProvider;
import com.lanladex.android.service.LanladexService;
import sysinfo.ServiceLookup;

public final class ServiceLocatorProvider implements StatusProvider {
    private final ServiceLocator locator;

    public ServiceLocatorProvider(LanladexService service) {
        locator = new ServiceLocator(service);
    }

    @Override
    public final ServiceLookup getStatusInfo() {
        return locator;
    }
}
