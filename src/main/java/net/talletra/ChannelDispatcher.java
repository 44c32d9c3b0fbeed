/*
 * Accepts routed messages together with a handler for their responses, and can be shut down.
 */
package net.talletra;

import app.common.RoutedMessage;

public abstract interface ChannelDispatcher
{
  public abstract void submit(RoutedMessage message, ResponseHandler paramResponseHandler);

  public abstract void shutdown();
}
