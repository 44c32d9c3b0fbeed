/*
 * Handles the end of an item's asynchronous attribute fetch: it stores the result or logs the
 * failure, and in both cases clears the refreshing flag so refreshAttributes can start another
 * fetch.
 */
package app.io;

import com.lanladex.roof.fileio.FileAttributes;
import futures.Callback;

final class AttributesCallback implements Callback
{
  final RoofItem item;

  AttributesCallback(RoofItem item)
  {
    super();
    this.item = item;
    }

  @Override
  public final void onSuccess(Object result)
  {
    FileAttributes fileAttributes = (FileAttributes) result;
    item.setAttributes(fileAttributes);
    item.refreshing.set(false);
  }

  @Override
  public final void onFailure(Throwable t)
  {
    RoofItem.logger.error("Could not get file attributes for " + String.valueOf(item.key), t);
    item.refreshing.set(false);
  }
}
