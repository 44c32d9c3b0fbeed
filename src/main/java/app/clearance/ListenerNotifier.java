/*
 * Runnable scheduled by FolderActivator that tells each listener in a snapshot array that the
 * given folder version is ready, with success true.
 */
package app.clearance;

import app.access2.FolderElement;

final class ListenerNotifier implements Runnable {

  final FolderActivator owner;
  private final ClearanceListener[] listeners;
  private final FolderElement version;

  ListenerNotifier(final FolderActivator o, final ClearanceListener[] l, final FolderElement v)
  {this.owner = o;
    this.listeners = l;
    this.version = v;}

  @Override
  public final void run() {
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onUpdate(version, true);
  }

}
