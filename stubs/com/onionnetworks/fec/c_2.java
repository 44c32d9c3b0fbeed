// Stand-in for the pure Java erasure code of com.onionnetworks.fec (no registry serves it); the
// coding is in a_2.
package com.onionnetworks.fec;

public class c_2 extends a_2 {

	public c_2(int k, int n) {
		super(k, n);
	}
}
