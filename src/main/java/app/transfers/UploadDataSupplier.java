package app.transfers;

import serialization.ByteSerializable;

import java.io.IOException;

import rpc.errors.RemoteException;

final class UploadDataSupplier extends ByteSerializable {

	final SmallUpload u;
	
	UploadDataSupplier (SmallUpload u) { this.u = u; }

	@Override protected final byte[] computeBytes () {
		
		// A read failure is logged and fails the job. The empty payload keeps the message whole: a
		// throw here would stop the connection's driver thread.
		try { return u.transfer.readContent (); }
		catch (IOException e) {
			
			SmallUpload.log.error ("Could not upload " + toString (), e);
			u.fail (RemoteException.wrap (e));
			return new byte [0];
		}
	}
}
