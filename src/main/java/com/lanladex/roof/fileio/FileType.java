/*
 * Maps the service's numeric file-type codes 0, 1 and 2 to constants; fromCode scans all constants
 * and returns null for any other code.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.rpc.IRoofEnum;

/** Describes the type of a file
 *
 */
public enum FileType implements IRoofEnum {
	UNKNOWN(0),
	FOLDER(1),
	FILE(2);


	private int value;

	FileType(int value){
		this.value = value;
	}

	@Override
	public final int getCode() {
		return value;
	}

	public static FileType fromCode(int code) {
		for (FileType e : values()) {
			if (e.getCode() == code) {
				return e;
			}
		}
		return null;
	}
	
}
