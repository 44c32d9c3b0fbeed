package app.entity2;

import app.clearance.ClearanceListener;
import app.entity.Element;
import app.meta.api.MetaProvider;
import errors.ElementException;
import events2.ElementListener;

/**
 * On update, a ChainedListener is chained onto the element. On arrival, the listener is attached
 * directly. An error is reported as an update without arrival.
 */
final class ChainedAction implements ElementListener {

   final EncryptedFolder folder;
   private final MetaProvider provider;
   private final ClearanceListener listener;

   ChainedAction(final EncryptedFolder folder, final MetaProvider provider, final ClearanceListener listener) {
      this.folder = folder;
      this.provider = provider;
      this.listener = listener;
   }

   @Override
   public final void elementUpdated(Element e) {
      ((FileNode)e).addListener(provider, new ChainedListener(this, listener));
   }

   @Override
   public final void elementArrived(final Element e) {
      ((FileNode)e).addListener(provider,listener);
   }

   @Override
   public final void errorOccurred(final ElementException error) {
      listener.onUpdate(folder, false);
   }

}
