/*
 * Turns each ExtendedListener callback into one protocol message and submits it, paired with the
 * caller's listener, on a ConnectionDispatcher labelled "CONTENT". Every callback passes its
 * arguments straight into a message constructor, so the sender keeps no state of its own beyond
 * the inherited connection.
 */
package app.upload2;

import app.access.KeyPair;
import app.events2.CloseListener;
import app.events2.DataListener;
import app.events2.DoneListener;
import app.events2.ExtendedListener;
import app.events2.FlagsListener;
import app.events2.ItemListener;
import app.events2.PartsListener;
import app.events2.ResultListener;
import app.events2.ToggleListener;
import app.lock.request.Signature2;
import hashing.Hash160;
import messages3.BooleanPairMessage;
import messages3.ByteArrayMessage;
import messages3.HashKeyMessage;
import messages3.KeyedDescriptorMessage;
import messages3.LazyLoadMessage;
import messages3.ReminderMessage;
import messages3.SignatureMessage;
import messages3.SignedHeaderMessage;
import net.talletra.ConnectionDelegate;
import net.talletra.ConnectionDispatcher;
import network.EndpointSource;
import serialization.ByteSerializable;
import store.content.SingleChunkContent;

/**
 * The inherited connection field, set through the private constructor, carries every message sent
 * below.
 */
public final class ContentMessageSender
extends ConnectionDelegate
implements ExtendedListener {

  /**
   * Builds a new ConnectionDispatcher labelled "CONTENT" for each instance, so instances never share
   * a connection. The private constructor is only the chaining target.
   */
  public ContentMessageSender(EndpointSource sender) {
    this(new ConnectionDispatcher(sender, "CONTENT"));
  }

  private ContentMessageSender(ConnectionDispatcher connection) {
    super(connection);
  }


  @Override
  public final void onBytes(DataListener listener, Hash160 hash) {
    // Only the hash goes into the message; the listener is given to submit alongside it.
    connection.submit(new HashKeyMessage(hash), listener);
  }

  @Override
  public final void onStream(ToggleListener listener, SingleChunkContent content, KeyPair keys) {
    connection.submit(new KeyedDescriptorMessage(content, keys), listener);
  }

  @Override
  public final void onBlock(ItemListener listener, Hash160 blocks, int offset, Signature2 item) {
    // The offset travels with the block hash and the signature in one signed-header message.
    connection.submit(new SignedHeaderMessage(blocks, offset, item), listener);
  }

  @Override
  public final void onAck(ResultListener listener, Signature2 item) {
    connection.submit(new SignatureMessage(item), listener);
  }

  @Override
  public final void onPayload(DoneListener listener, Hash160 blocks, byte[] key) {
    // The byte array is sent together with the block hash in a single ByteArrayMessage.
    connection.submit(new ByteArrayMessage(blocks, key), listener);
  }

  @Override
  public final void onRequest(CloseListener listener, Hash160 key, ByteSerializable header) {
    // The header may be any ByteSerializable and is passed to LazyLoadMessage as given.
    connection.submit(new LazyLoadMessage(key, header), listener);
  }

  @Override
  public final void onPartComplete(FlagsListener listener, Hash160 key) {
    // Only the key is sent; BooleanPairMessage gets no other value here.
    connection.submit(new BooleanPairMessage(key), listener);
  }

  @Override
  public final void onPartReady(PartsListener listener, Hash160 key, long port) {
    // The long argument is passed unchanged as the ReminderMessage's second value.
    connection.submit(new ReminderMessage(key, port), listener);
  }

}
