package app.transfers;

import serialization.ByteSerializable;

import java.io.IOException;

final class UploadDataSupplier extends ByteSerializable {

	final SmallUpload u;
	
	UploadDataSupplier (SmallUpload u) { this.u = u; }

	@Override protected final byte[] computeBytes () {
		
		// A read failure is logged and sent as an empty payload rather than thrown.
		try { return u.transfer.readContent (); }
		catch (IOException e) {
			
			SmallUpload.log.error ("Could not upload " + toString (), e);
			return new byte [0];
		}
	}
}
