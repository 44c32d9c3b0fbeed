/*
 * Share access levels with codes from 0 to 3; fromCode maps a code back to its constant.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.rpc.IRoofEnum;

public enum Access implements IRoofEnum {
	NONE(0),
	READ(1),
	WRITE(2),
	FULL(3),
	;

	private int code;

	private Access(int code) { this.code = code; }

	@Override
	public final int getCode() { return this.code; }

	public static Access fromCode(int code) {
		for (Access e : Access.values()) {
			if(e.getCode() == code) {
				return e;
			}
		}

		// Unmatched codes, such as 4 or -1, give null rather than an exception.
		return null;
	}
}
