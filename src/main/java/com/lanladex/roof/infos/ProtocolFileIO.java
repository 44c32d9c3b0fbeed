/*
 * Maps file access protocols to integer codes, and fromCode maps a code back to its constant.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.rpc.IRoofEnum;

public enum ProtocolFileIO implements IRoofEnum{
	UNKNOWN(0),
	NATIVE(1),
	SFTP(2);

	private int code;
	ProtocolFileIO(final int code) { this.code = code; }
	@Override
	public final int getCode() { return code; }
	public static ProtocolFileIO fromCode(final int code) {
		for(final ProtocolFileIO e: ProtocolFileIO.values()) {
			if(e.getCode() == code) {
				return e;
			}
		}
		// Any code outside 0 to 2 returns null, so callers must check the result before using it.
		return null;
	}
}
