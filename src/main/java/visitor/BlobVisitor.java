package visitor;

import net.talletra.ResponseHandler;

/**
 * Receives a blob reply as raw bytes.
 */
public interface BlobVisitor extends ResponseHandler {
    void visitBlob(byte[] arg0);
}
