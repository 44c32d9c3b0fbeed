/*
 * Syncs a device's share roots with the volumes it reports. For each volume URI it reuses or
 * creates a ShareRootFolder and hands it the share list and that volume's usage. It then drops
 * roots for volumes that have vanished and recomputes the device's total space usage. A general
 * event is fired however the run ends.
 */
package app.device3;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.infos.IVolumesFileIOInterface;
import com.lanladex.roof.infos.VolumesFileIO;
import com.lanladex.roof.nas_config.ShareAccessThrough;

import app.access.ElementEvent;
import app.io.ShareRootFolder;
import shares.SharesProvider;
import keystore.RoofItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

final class ShareLoader implements Runnable {
  final Device2 device;

  ShareLoader(Device2 device) {
    this.device = device;
  }

  @Override
  public final void run() {
    try {
      List<VolumesFileIO> volumeInfos = this.device.getService(IVolumesFileIOInterface.class).get_infos();
      List<ShareAccessThrough> shares = this.device.getService(SharesProvider.class).getShares();
      List<String> paths = new ArrayList<String>(volumeInfos.size());
      for (VolumesFileIO volume : volumeInfos) {
        synchronized (this.device.shares) {
          paths.add(volume.getUri());
          ShareRootFolder share = this.device.shares.get(volume.getUri());
          // A new root comes from storage keyed by device id and volume URI, with its attributes
          // read through file I/O, and is parented under the device key.
          if (share == null) {
            IFileIO fio = this.device.getService(IFileIO.class);
            FileAttributes attr = fio.getAttributes(fio.resolveURI(volume.getUri()));
            RoofItemKey ik = RoofItemKey.ofPath(this.device.getDeviceId(), volume.getUri());
            share = (ShareRootFolder) this.device.roofServices.getStorage().getOrCreate(ik, ik, attr, fio);
            share.setParentKey(this.device.getDeviceKey());
            this.device.shares.put(volume.getUri(), share);
          } else {
            share.refresh();
          }
          share.addListener(this.device.forwarder);
          share.setShares(shares, new SpaceUsage(volume.getTotal_size(), volume.getUsed_size()));
        }
      }
      // retainAll on the key set removes the map entries of volumes that are no longer reported.
      this.device.shares.keySet().retainAll(paths);
      long totalSize = 0;
      long usedSize = 0;
      // Example: roots with 1000/400 and 500/100 total/used give 1500/500.
      for (ShareRootFolder shareRoot : this.device.shares.values()) {
        totalSize += shareRoot.getUsage().totalSize;
        usedSize += shareRoot.getUsage().usedSize;
      }
      this.device.spaceUsage = new SpaceUsage(totalSize, usedSize);
    } catch (RoofException e) {
      this.device.LOG.warn("could not initialize shares. device: " + this.device.getDeviceName(), e);
    } catch (TimeoutException e) {
      this.device.LOG.warn("could not initialize shares. device: " + this.device.getDeviceName(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      this.device.fireEvent(ElementEvent.GENERAL, null);
    }
  }
}
