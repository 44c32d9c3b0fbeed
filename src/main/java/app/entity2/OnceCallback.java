package app.entity2;

import app.entity.Element;
import errors.ConnectionError;
import errors.ElementException;
import events2.ElementListener;

/**
 * The wrapped listener hears at most once: either an error or one arrival notice. done is checked
 * and set under the lock, but the listener is called outside it.
 */
final class OnceCallback implements ElementListener {

   final EncryptedFolder folder;
   boolean done;
   final ElementListener l; // general listener

   OnceCallback(EncryptedFolder encryptedFolder, ElementListener elementListener) {
      folder = encryptedFolder;
      done = false;
      l = elementListener;
   }

   @Override
   public final void elementUpdated(Element element) {
      ((EncryptedFolder) element).addListener(folder.getMetaProvider(), new ForwardListener(this));
   }

   @Override
   public final void elementArrived(Element element) {
      ((EncryptedFolder) element).addListener(folder.getMetaProvider(), new LoaderCallback(this));
   }

   @Override
   public final void errorOccurred(ElementException e) {
      ElementListener oldListener = null;
      synchronized(this) {
         if(!done) {
            done = true;
            oldListener = l;
         }
      }

      if(null != oldListener){
         oldListener.errorOccurred(new ConnectionError(e, folder));
      }

   }

   /**
    * A failed assignFrom is reported on the folder and still sets done, so later calls do nothing.
    * Either way the listener receives elementArrived(folder).
    */
   public final void runOnce(Element f) throws ConnectionError {
      ElementListener oldListener = null;
      synchronized(this) {
         if(!done) {
            try {
               folder.assignFrom(f);
               done = true;
               oldListener = l;
            } catch (ConnectionError e) {
               folder.loadKeysOrFail(e);
               done = true;
               oldListener = l;
            }
         }
      }

      if(null != oldListener){
         oldListener.elementArrived(folder);
      }
   }

}
