/*
 * Answers service lookups for SystemInfo only. It builds one ApiServiceImpl around the given
 * LanladexService on first request and returns the same object later. Any other interface yields
 * null.
 */
package com.lanladex.android;

import com.lanladex.android.service.LanladexService;
import sysinfo.ServiceLookup;
import sysinfo.SystemInfo;

public final class ServiceLocator implements ServiceLookup {
    private final LanladexService lanladexService;
    SystemInfo service;

    public ServiceLocator(LanladexService lanladexService) {
        this.lanladexService = lanladexService;
    }

    @Override
    public final <T> T getService(Class<T> serviceInterface) {
        if (serviceInterface == SystemInfo.class) {
            if (service == null) {
                service = new ApiServiceImpl(lanladexService);
            }
            return serviceInterface.cast(service);
        }

        return null;
    }
}
