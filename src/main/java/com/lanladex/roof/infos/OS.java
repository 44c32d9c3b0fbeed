/*
 * Maps operating systems to integer codes, and fromCode finds a constant by a linear scan of
 * values.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.rpc.IRoofEnum;

public enum OS implements IRoofEnum {
	UNKNOWN(0),
	WINDOWS_XP(1),
	WINDOWS_VISTA(2),
	WINDOWS_SEVEN(3),
	UBUNTU(4),	
	SNOW_LEOPARD(5),
	LION(6);

	private int code;
	OS(final int code) { this.code = code; }
	@Override
	public final int getCode() { return code; }
	public static OS fromCode(final int code) {
		for(final OS e: OS.values()) {
			if(e.getCode() == code) {
				return e;
			}
		}
		// An unmatched code gives null, not UNKNOWN.
		return null;
	}
}
