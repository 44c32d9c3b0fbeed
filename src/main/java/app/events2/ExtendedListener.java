/*
 * Extends the content callbacks with six more events, each carrying the handler to answer through
 * plus its data. They cover requests with parameters, streamed chunks with a key pair, blocks with
 * a duration and signature, payloads, acknowledgements, and byte requests for a stream hash.
 */
package app.events2;

import app.access.KeyPair;
import app.lock.request.Signature2;
import hashing.Hash160;
import serialization.ByteSerializable;
import store.content.SingleChunkContent;

public interface ExtendedListener extends ContentListener {
    void onRequest(CloseListener closeListener, Hash160 keyInfo, ByteSerializable protoParams);

    void onStream(ToggleListener toggleHandler, SingleChunkContent chunkContent, KeyPair keyBundle);

    void onBlock(ItemListener itemListener, Hash160 indexKey, int durationSeconds, Signature2 signatureInfo);

    void onPayload(DoneListener doneCallback, Hash160 identifier, byte[] data);

    void onAck(ResultListener resultListener, Signature2 sigInfo);

    void onBytes(DataListener dataListener, Hash160 streamHash);
}
