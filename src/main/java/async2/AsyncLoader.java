package async2;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;

public final class AsyncLoader {
  /**
   * Requests an {@link Element} and returns a {@link LoadFuture} that receives it.
   * <p/>
   * The result is read with {@link LoadFuture#get()}.
   */
  public final <E extends Element> LoadFuture<E> load(MetaProvider entities, KeyPair keyRecord, Delivery d) {
    final LoadFuture<E> future = new LoadFuture<E>(keyRecord);
    // The future exists before the request, so a callback made during the call still reaches it.
    entities.requestMetaWithCallback(d,keyRecord, new LoadCallback(this, future) );
    return future;
  }
}
