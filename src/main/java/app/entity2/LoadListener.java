/*
 * Wraps a ClearanceListener so that each update or pending notice on a node first refreshes the
 * folder's keys and is then reported for the folder itself, not the node. Ready notices pass
 * straight through for the folder.
 */
package app.entity2;

import app.clearance.ClearanceListener;
import app.serial.reader.SerializationException;
import errors.ConnectionError;
import sharing.ClearanceSlots;
import lombok.SneakyThrows;
import app.protocol.CryptoException;

final class LoadListener implements ClearanceListener {

   final EncryptedFolder folder;
   private final ClearanceListener listener;

   LoadListener(EncryptedFolder encryptedFolder, ClearanceListener clearanceListener) {
      folder = encryptedFolder;
      listener = clearanceListener;
   }

   @Override
   public final void onUpdate(FileNode node, boolean remove) {
      refreshKeys(node);
      listener.onUpdate(folder, remove);
   }

   /**
    * A readable node's key unlocks the folder's storage. Otherwise, when the storage has a signing
    * key, any clearance slots held for the folder's owner are delivered to the folder.
    * Serialization and connection errors end the refresh, and the notice is still forwarded.
    */
   @SneakyThrows(CryptoException.class)
   private void refreshKeys(FileNode node) {
      try {
         if(node.isReadable()){
            folder.getStorageStrict().unlockWithParentKey(folder, node.getHandler().getKey());
         } else if(folder.getStorageStrict().hasSigningKey()){
            ClearanceSlots slots = folder.getSession().getClearanceManager().nodeState(folder.getUser()).getSlots(folder.getOwner());
            if(slots != null){
               slots.deliver(folder);
            }
         }
      } catch (SerializationException e){

      } catch (ConnectionError e){

      }
   }

   @Override
   public final void onPending(FileNode node, boolean changes) {
      refreshKeys(node);
      // The flag sent onward is the folder's readability after the refresh, not the incoming
      // changes value.
      listener.onPending(folder, folder.isReadable());
   }

   @Override
   public final void onReady(FileNode node) {
      listener.onReady(folder);
   }

}
