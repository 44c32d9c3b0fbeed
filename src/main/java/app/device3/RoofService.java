/*
 * Locates the devices node in the client model, registers new device key pairs, and drives the
 * certificate renewal chain by scheduling CertRenewTask runs. setModel must be called before
 * getDevicesNode or fetchDevices; their asserts only catch a missing model when assertions are
 * enabled.
 */
package app.device3;

import com.lanladex.device.DeviceLocator;
import net.jalriro.address.SharedProxyClient;

import app.access.ElementKey;
import app.access.KeyPair;
import account.AccountSession;
import app.certificate.ByteBlob;
import app.device2.DeviceRegisterOp;
import errors.ElementNeverExistedException;
import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import app.item.RootContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.node.ClientContext;
import pool.TaskExecutor;
import rpc.errors.RemoteException;

public class RoofService {
  static final Logger LOG = LoggerFactory.getLogger(RoofService.class);
  private DeviceLocator nodeFactory = new DeviceLocator(SharedProxyClient.getInstance());
  private ClientContext model = null;

  public final AccountSession getDevicesNode() throws FlaggedException {
    assert this.model != null : "model not set in roof service";
    // The devices key is the slot child at byte 40; when it is absent, a FlaggedException with
    // code 2 is thrown.
    ElementKey devicesKey = this.model.getRoot().getGroupRoom().getSlots().getChild((byte) 40);
    if (devicesKey == null) {
      throw new FlaggedException(new ElementNeverExistedException(KeyPair.NIL), "devices element doesn't exist", 2);
    }
    return (AccountSession) this.model.getFolderPair(this.model.getRootFolder().getNodeId(), devicesKey);
  }

  public final RootContainer getRoot() {
    // Unlike the other accessors, a missing model yields null here instead of failing an
    // assertion.
    if (this.model == null) {
      return null;
    }
    return this.model.getRoot();
  }

  public final KeyPair fetchDevices() throws FacadeBaseException, FlaggedException, RemoteException, InterruptedException {
    assert this.model != null : "model not set in roof service";
    LOG.debug("");
    app.crypto.KeyPair keyPair = new app.crypto.KeyPair();
    // The public key is encoded with the root's transport; the private key goes to the register
    // operation along with that data.
    ByteBlob data = new ByteBlob(this.nodeFactory.encode(keyPair.publicKey, this.model.getRoot().getTransport()));
    DeviceRegisterOp registerOp = new DeviceRegisterOp(this.model.getRoot().getGroupRoom(), keyPair.privateKey, data);
    registerOp.execute();
    // Blocks until registration finishes, so callers such as CertRenewTask wait for it.
    registerOp.awaitFinished();
    return registerOp.getKeyPair();
  }

  final void scheduleRenewal(long time) {
    TaskExecutor.instance.submitAfter(time, new CertRenewTask(this));
  }

  public final DeviceLocator getFactory() {
    return this.nodeFactory;
  }

  public final void setModel(ClientContext model) {
    this.model = model;
  }
}
