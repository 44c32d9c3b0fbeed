/*
 * Base for named suppliers of server endpoints, with shared port lists and a per-source failure
 * count. The static defaults do nothing here. The certificate comes from CertificateHolder's
 * static key.
 */
package network;

import net.talletra.ProxySettings;
import app.crypto.PublicKey;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class EndpointSource {

    public static final int[] defaultPorts = new int[]{38088, 443, 80};

    public static final int[] fallbackPorts = new int[]{38088};

    public static void initialize() { }

    public static String getDefaultName() { return null; }

    public ProxySettings getProxySettings() { return null; }

    public abstract String getName();

    public abstract Endpoint[] getEndpoints();

    private final AtomicInteger failures = new AtomicInteger();

    /**
     * Counts a failed connect against this host.
     */
    public void recordFailure() {
        // An atomic increment lets connect attempts on several threads count without locking.
        failures.incrementAndGet();
    }

    /**
     * CertificateHolder's initializer runs on first use of that class.
     */
    public static PublicKey getCertificate() { return CertificateHolder.certificate; }
}
