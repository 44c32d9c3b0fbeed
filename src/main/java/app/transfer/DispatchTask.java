/*
 * Carries one element event to listeners: the owning list passes this sink to its dispatch, and
 * accept forwards the stored sender, type and argument.
 */
package app.transfer;

import app.access.ElementEvent;
import app.item.LazyItem;

import sys.Sink;

/**
 * An update task for the listeners.
 */
final class DispatchTask implements Sink {
    final TransferListenerList owner;
    private final LazyItem sender;
    private final ElementEvent type;
    private final Object arg;
    DispatchTask(final TransferListenerList owner, final LazyItem sender, final ElementEvent type, final Object arg) {
        this.owner = owner;
        this.sender = sender;
        this.type = type;
        this.arg = arg;
    }

    public void accept(final Object p) {
        // Each object handed in must be a TransferListener, or the cast throws ClassCastException.
        final TransferListener l = (TransferListener) p;
        l.onElementEvent(sender, type, arg);
    }
}
