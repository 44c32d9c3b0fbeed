/*
 * Checks the certificate stored in the devices node. It parses the certificate as X.509 and calls
 * fetchDevices to register a new key pair when none is stored or three quarters of its validity
 * have passed. It then picks the next delay and reschedules itself through scheduleRenewal.
 */
package app.device3;

import app.certificate.ByteBlob;
import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import rpc.errors.RemoteException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.Certificate;

final class CertRenewTask implements Runnable {
  final RoofService service;

  CertRenewTask(RoofService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    long delay = 60000L;
    try {
      ByteBlob blob = this.service.getDevicesNode().getItemPath().getState();
      if (blob == null) {
        this.service.fetchDevices();
        // 604800000 ms is seven days; the same wait follows every renewal.
        delay = 604800000L;
      } else {
        long expiration;
        ASN1InputStream source = new ASN1InputStream(blob.getData());
        try {
          Certificate parser = Certificate.getInstance(source.readObject());
          long notBefore = parser.getStartDate().getDate().getTime();
          // renew once three quarters of the validity period have passed
          expiration = (((parser.getEndDate().getDate().getTime() - notBefore) / 100) * 75) + notBefore;
        } catch (IOException e) {
          this.service.LOG.debug("failed to read user certificate", e);
          // An unreadable certificate gives an expiration of 0, which is already in the past, so
          // it is renewed at once.
          expiration = 0;
        } finally {
          source.close();
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime > expiration) {
          this.service.fetchDevices();
          delay = 604800000L;
        } else {
          // Example: notBefore 0 and end date 400000 give an expiration of 4000 * 75 = 300000, so
          // at current time 100000 the next run comes 200000 ms later.
          delay = expiration - currentTime;
        }
      }
    } catch (FlaggedException e2) {
    } catch (FacadeBaseException e3) {
      this.service.LOG.debug("failed to renew user certificate", e3);
      delay = 60000L;
    } catch (RemoteException e4) {
      this.service.LOG.debug("failed to renew user certificate", e4);
      delay = 60000L;
    } catch (IOException e5) {
      this.service.LOG.debug("failed to renew user certificate", e5);
      delay = 60000L;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      delay = 60000L;
    }
    // An interrupt ends the chain, because no further run is scheduled.
    if (!Thread.currentThread().isInterrupted()) {
      this.service.scheduleRenewal(delay);
    }
  }
}
