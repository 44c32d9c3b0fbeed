/*
 * Maps numeric handle status codes 0 to 5 to constants, from UNKNOWN through the CLOSED states;
 * fromCode searches values() in order and returns null for an unmatched code.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.rpc.IRoofEnum;

/** Describes the status of a file handle
 *
 */
public enum HandleStatus implements IRoofEnum {
	UNKNOWN(0),
	OUT_OF_SYNC(1),
	SYNCHRONIZING(2),
	IN_SYNC(3),
	CLOSED_SYNCHRONIZING(4),
	CLOSED_IN_SYNC(5);

	private int value;

	HandleStatus(int value){
		this.value = value;
	}

	@Override
	public final int getCode() {
		return value;
	}

	public static HandleStatus fromCode(int code) {
		for (HandleStatus e : values()) {
			if (e.getCode() == code) {
				return e;
			}
		}
		return null;
	}
	
}
