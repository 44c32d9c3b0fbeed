/*
 * Supplies the service lookup used for status information.
 */
package app.status;

import sysinfo.ServiceLookup;

public interface StatusProvider {

    public ServiceLookup getStatusInfo();
}
