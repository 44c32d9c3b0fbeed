/*
 * Remote-exception base with type id 1806 for request messages; subclasses override only the type
 * id.
 */
package messages4;

import rpc.errors.RemoteException;

public class BaseRequest extends RemoteException {
    public BaseRequest(java.nio.ByteBuffer buf) {
        super(buf);
    }

    public BaseRequest() {
    }

    @Override
    public short getTypeId() {
        return 1806;
    }
}
