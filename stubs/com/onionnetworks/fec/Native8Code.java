// Stand-in for the native erasure code of com.onionnetworks.fec (no registry serves it). It needs
// the native library "fec8", which this build can't have, so loading the class fails as it does
// on a device without the library, and callers fall back to PureCode.
package com.onionnetworks.fec;

public class Native8Code extends PureCode {

	static {
		System.loadLibrary("fec8");
	}

	public Native8Code(int k, int n) {
		super(k, n);
	}
}
