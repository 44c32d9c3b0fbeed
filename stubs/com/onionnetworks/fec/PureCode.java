// Stand-in for the pure Java erasure code of com.onionnetworks.fec (no registry serves it); the
// coding is in FECCode.
package com.onionnetworks.fec;

public class PureCode extends FECCode {

	public PureCode(int k, int n) {
		super(k, n);
	}
}
