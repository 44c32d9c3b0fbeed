/*
 * Future for an UploadPermission that completes when visitUploadPermission stores it. The wait
 * rethrows FlaggedKindMessage and PongMessage unchanged, which are the two error types
 * ErasurePieceMessage.readError can produce. Any other RemoteException is wrapped in a
 * RuntimeException, and anything else leaves through sneakyThrow unwrapped. awaitWithTimeout
 * declares the two error types so callers can catch them.
 */
package visitor;

import app.piece.UploadPermission;
import net.talletra.ResultFuture;
import net.ixvatra.FlaggedKindMessage;
import net.ixvatra.PongMessage;
import rpc.errors.RemoteException;

public final class UploadPermissionHolder extends ResultFuture implements UploadPermissionVisitor {

    @Override
    public final Object awaitWithTimeout(int timeout) throws FlaggedKindMessage, PongMessage {
        UploadPermission uploadPermission;
        return uploadPermission = this.awaitWithTimeoutChecked(timeout);
    }

    private UploadPermission awaitWithTimeoutChecked(int timeout) {
        UploadPermission uploadPermission;
        try {
            try {
                if (false) {
                    throw (FlaggedKindMessage) null;
                }
                if (false) {
                    throw (PongMessage) null;
                }
                // The raw parent returns Object, which is cast to UploadPermission.
                uploadPermission = (UploadPermission) super.awaitWithTimeout(timeout);
                return uploadPermission;
            } catch (FlaggedKindMessage flaggedKindMessage) {
                throw flaggedKindMessage;
            } catch (PongMessage pongMessage) {
                throw pongMessage;
            } catch (RemoteException exception) {
                throw new RuntimeException(exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void visitUploadPermission(UploadPermission permission) {
        super.setValue(permission);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generics are erased, the cast to T is not checked at run time, and the original
        // throwable is thrown unchanged. The method never returns normally; its RuntimeException
        // return type exists only so callers can write a throw statement.
        throw (T) thrown;
    }
}
