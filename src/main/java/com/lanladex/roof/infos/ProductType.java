/*
 * Maps product kinds to integer codes, and fromCode finds a constant by a linear scan of values.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.rpc.IRoofEnum;

public enum ProductType  implements IRoofEnum {
	UNKNOWN(0),
	NAS(1),
	DAS(2),
	MAC(3),
	PC(4);	

	private int code;
	ProductType(final int code) { this.code = code; }
	@Override
	public final int getCode() { return code; }
	public static ProductType fromCode(final int code) {
		for(final ProductType e: ProductType.values()) {
			if(e.getCode() == code) {
				return e;
			}
		}
		// A code with no match, such as 5, returns null rather than UNKNOWN.
		return null;
	}
}
