/*
 * Callback for a byte-array reply, called by BytesMessage.handle with an array that may be null.
 */
package visitor;

import net.talletra.ResponseHandler;

public interface ByteArrayVisitor extends ResponseHandler {
    void visitBytes(byte[] arg0);
}
